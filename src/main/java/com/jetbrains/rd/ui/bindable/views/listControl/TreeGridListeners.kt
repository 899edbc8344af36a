package com.jetbrains.rd.ui.bindable.views.listControl

import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.ui.treeStructure.treetable.TreeTableTree
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridClick
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DoubleClickBehavior
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlagOnItem
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bindable.BeActionSupport
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import java.awt.Component
import java.awt.Point
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionAdapter
import java.awt.event.MouseMotionListener
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.event.TableModelEvent
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.event.TreeSelectionListener
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultMutableTreeNode

/** Client property of a tree set while its structure is rebuilt, so that the rebuild is not sent to the model. */
internal const val REBUILDING = "BeTreeGrid.rebuilding"

/**
 * Two spaces per nesting level.
 */
internal fun spaces(count: Int) = "  ".repeat(count)
/**
 * Nodes without a line log as "root".
 */
internal fun DefaultMutableTreeNode.toLog() = lineOf(this)?.propsToLog() ?: "root"
internal fun BeTreeGridLine.propsToLog() =
  "id='${controlId.value}' expanded=${isExpanded.value} selected=${isSelected.value} children=${children.size}"
internal fun toLog(e: TableModelEvent) = "type=${e.type} rows=${e.firstRow}..${e.lastRow} column=${e.column}"

/** The tree row and model column at [point] of a grid's tree or table, the row counting wherever it is clicked. */
private fun cellAt(component: Component, point: Point): Pair<Int, Int>? {
  // Table rows are converted to model rows, which index the tree's rows.
  if (component is JTable) {
    val row = component.rowAtPoint(point)
    val column = component.columnAtPoint(point)
    return if (row < 0 || column < 0) null else component.convertRowIndexToModel(row) to component.convertColumnIndexToModel(column)
  }
  val tree = component as? JTree ?: return null
  // The closest row may lie beside the point, so the check below keeps only rows spanning the
  // point's y. With no rows it is -1, and getRowBounds then gives null.
  val row = tree.getClosestRowForLocation(point.x, point.y)
  val bounds = tree.getRowBounds(row) ?: return null
  // A plain tree has a single column, 0.
  return if (point.y in bounds.y until bounds.y + bounds.height) row to 0 else null
}

private fun lineAt(component: Component, point: Point): Pair<BeTreeGridLine, Int>? {
  val (row, column) = cellAt(component, point) ?: return null
  return lineOf(treeOf(component)?.getPathForRow(row)?.lastPathComponent)?.let { it to column }
}

private fun selectRowAt(component: Component, point: Point) {
  val (row) = cellAt(component, point) ?: return
  val tree = treeOf(component) ?: return
  // A click inside an existing selection keeps it, so a popup acts on every selected line.
  if (!tree.isRowSelected(row)) tree.setSelectionRow(row)
}

/** Scrolls a grid to a row of its tree; a tree table scrolls the table. */
internal fun scrollToRow(tree: JTree, row: Int) {
  // -1 (for example, a path under a collapsed parent) does nothing.
  if (row < 0) return
  val table = (tree as? TreeTableTree)?.treeTable ?: return tree.scrollRowToVisible(row)
  // The tree row is converted to its sorted table row before scrolling.
  table.scrollRectToVisible(table.getCellRect(table.convertRowIndexToView(row), 0, true))
}

/** Space toggles the first enabled checkbox of each selected line. */
fun toggleCheckboxOnSpaceBar(): KeyListener = object : KeyAdapter() {
  override fun keyPressed(e: KeyEvent) {
    // Space with any modifier keeps its default handling.
    if (e.keyCode != KeyEvent.VK_SPACE || e.modifiersEx != 0) return
    val boxes = selectedLines(e.component).mapNotNull { line ->
      line.columnElements.asSequence().flatMap { it.descendantsOfType<BeCheckbox>() }.firstOrNull { it.enabled.value }
    }
    // Space is not consumed when no line has an enabled checkbox.
    if (boxes.isEmpty()) return
    // Each box is flipped on its own, so mixed states stay mixed, only inverted.
    boxes.forEach { it.property.set(!it.property.value) }
    e.consume()
  }
}

/**
 * A double click fires the clicked line's navigate signal: always, or with the default behaviour only on a leaf (a
 * double click on a parent expands it). A given [override] runs instead.
 */
class NavigateOnDoubleClick(private val behavior: DoubleClickBehavior, private val override: ((MouseEvent) -> Unit)?) : MouseAdapter() {
  fun installOn(component: Component) = component.addMouseListener(this)

  override fun mouseClicked(e: MouseEvent) {
    // Only left double clicks count; a triple click has clickCount 3 and is ignored.
    if (e.clickCount != 2 || !SwingUtilities.isLeftMouseButton(e)) return
    // A double click off any line does nothing, not even the override.
    val (line) = lineAt(e.component, e.point) ?: return
    when {
      override != null -> override.invoke(e)
      // Under the default behaviour, a double click on a parent fires nothing here.
      behavior == DoubleClickBehavior.ALWAYS_EXECUTE_SIGNAL || line.children.isEmpty() -> line.navigate.fire()
    }
  }
}

fun navigateOnDoubleClick(behavior: DoubleClickBehavior, override: ((MouseEvent) -> Unit)?) = NavigateOnDoubleClick(behavior, override)

fun BeTreeGrid.sendMouseClickToModel(): MouseListener = object : MouseAdapter() {
  override fun mouseClicked(e: MouseEvent) {
    val (line, column) = lineAt(e.component, e.point) ?: return
    // column is the model column; a plain tree always sends 0.
    mouseClick.fire(BeTreeGridClick(line, column, e.clickCount))
  }
}

fun BeTreeGrid.sendKeyboardEnterToModel(): KeyListener = object : KeyAdapter() {
  override fun keyPressed(e: KeyEvent) {
    if (e.keyCode != KeyEvent.VK_ENTER || e.modifiersEx != 0) return
    // Nothing fires, and Enter is not consumed, when no line is selected.
    selectedLines(e.component).takeIf { it.isNotEmpty() }?.let(keyboardEnter::fire)
  }
}

/** Focus gained starts editing the selected cell (a tree table starts it itself). */
fun JComponent.enableStartEditingOnFocus(viewModel: BeTreeGrid, lifetime: Lifetime) {
  // Tree tables are skipped.
  val tree = this as? JTree ?: return
  val listener = object : FocusAdapter() {
    override fun focusGained(e: FocusEvent) {
      // Does nothing when the grid is disabled, an edit is already running or nothing is selected.
      if (viewModel.enabled.value && !tree.isEditing) tree.selectionPath?.let(tree::startEditingAtPath)
    }
  }
  addFocusListener(listener)
  lifetime.onTermination { removeFocusListener(listener) }
}

/** The popup trigger selects the line under the mouse and shows the actions of the backend menu group. */
fun JComponent.addBackendContextMenu(lifetime: Lifetime, groupId: String) {
  val listener = object : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) = show(e)
    override fun mouseReleased(e: MouseEvent) = show(e)

    private fun show(e: MouseEvent) {
      // Both press and release are checked because platforms raise the popup trigger on one or the
      // other.
      if (!e.isPopupTrigger) return
      selectRowAt(e.component, e.point)
      // With an empty group no menu shows, but the row under the mouse is still selected.
      val actions = BeActionSupport.getInstance().groupActions(groupId).ifEmpty { return }
      val menu = JPopupMenu()
      actions.forEach { action ->
        menu.add(JMenuItem(action.templatePresentation.text, action.templatePresentation.icon)).addActionListener {
          // The component is the action's context, so its data (control id, selected lines)
          // reaches the action.
          ActionUtil.invokeAction(action, this@addBackendContextMenu, "BeTreeGridContextMenu", null, null)
        }
      }
      menu.show(e.component, e.x, e.y)
    }
  }
  addMouseListener(listener)
  lifetime.onTermination { removeMouseListener(listener) }
}

/** Selects the row under the mouse. */
fun JComponent.getMouseMotionListener(): MouseMotionListener = object : MouseMotionAdapter() {
  override fun mouseMoved(e: MouseEvent) = selectRowAt(e.component, e.point)
}

/** In a [multi] grid the model drives the selection (a line's check box), so a line the view deselects stays selected. */
fun sendSelectionToModel(selectionUpdateFromUi: UpdateFlagOnItem<DefaultMutableTreeNode>, logger: Logger, multi: Boolean) = TreeSelectionListener { e ->
  if ((e.source as? JTree)?.getClientProperty(REBUILDING) == true) return@TreeSelectionListener
  for (path in e.paths) {
    // In a multi grid, only additions reach the model.
    if (multi && !e.isAddedPath(path)) continue
    val node = path.lastPathComponent as? DefaultMutableTreeNode ?: continue
    val line = lineOf(node) ?: continue
    logger.trace { "selection to model (${node.toLog()}): ${e.isAddedPath(path)}" }
    selectionUpdateFromUi.ignoreOnReentrancy(node) { line.isSelected.set(e.isAddedPath(path)) }
  }
}

fun sendExpandToModel(expandedUpdateFromUi: UpdateFlagOnItem<DefaultMutableTreeNode>, logger: Logger) = object : TreeWillExpandListener {
  // Will-expand fires before the tree changes, so the model hears of it first.
  override fun treeWillExpand(event: TreeExpansionEvent) = send(event, true)
  override fun treeWillCollapse(event: TreeExpansionEvent) = send(event, false)

  private fun send(event: TreeExpansionEvent, expanded: Boolean) {
    // Expansion replayed during a rebuild is not sent to the model.
    if ((event.source as? JTree)?.getClientProperty(REBUILDING) == true) return
    val node = event.path.lastPathComponent as? DefaultMutableTreeNode ?: return
    val line = lineOf(node) ?: return
    logger.trace { "expanded to model (${node.toLog()}): $expanded" }
    expandedUpdateFromUi.ignoreOnReentrancy(node) { line.isExpanded.set(expanded) }
  }
}

/** Scrolls to the last row once inserted nodes are laid out. */
fun autoScrollToEnd(tree: JTree): TreeModelListener = object : TreeModelListener {
  // Deferred so that the rows of the inserted nodes exist; an empty tree gives -1, which
  // scrollToRow ignores.
  override fun treeNodesInserted(e: TreeModelEvent) = SwingUtilities.invokeLater { scrollToRow(tree, tree.rowCount - 1) }
  override fun treeNodesChanged(e: TreeModelEvent) {}
  override fun treeNodesRemoved(e: TreeModelEvent) {}
  override fun treeStructureChanged(e: TreeModelEvent) {}
}

/**
 * A lead path under a collapsed parent has row -1 and does not scroll.
 */
fun autoScrollToSelection(tree: JTree) = TreeSelectionListener { e ->
  e.newLeadSelectionPath?.let { scrollToRow(tree, tree.getRowForPath(it)) }
}

/** Focus gained with nothing selected selects the first row. */
fun onFocusAddSelectionIfNotSet(component: JComponent, tree: JTree, viewModel: BeTreeGrid): FocusListener = object : FocusAdapter() {
  override fun focusGained(e: FocusEvent) {
    // Only an enabled grid with rows and no selection selects row 0.
    if (viewModel.enabled.value && component.isEnabled && tree.isSelectionEmpty && tree.rowCount > 0) tree.setSelectionRow(0)
  }
}

/** Tells the model when focus comes to the grid from outside it (not from one of its cell editors). */
fun sendFocusGainedToModel(component: JComponent, viewModel: BeTreeGrid): FocusListener = object : FocusAdapter() {
  override fun focusGained(e: FocusEvent) {
    val from = e.oppositeComponent
    // Temporary focus changes are ignored; focus from no component counts as coming from outside.
    if (!e.isTemporary && (from == null || !SwingUtilities.isDescendingFrom(from, component))) viewModel.focusGained.fire()
  }
}
