/*
 * Renders and edits the cells of a tree grid for both a JTree and a JTable. Each cell control is
 * drawn by a renderer looked up once per control and cached; a control with no renderer is shown
 * as its texts joined in one shared label. RdCellRenderer aligns the result per column and can
 * highlight the speed search pattern stored on the host. RdCellEditor chooses between a renderer's
 * editor component and the control's live view. A live view is tied to a nested lifetime that ends
 * on the next edit, on stop or on cancel.
 */
package com.jetbrains.rd.ui.bindable.views.listControl.renderers

import com.intellij.ui.treeStructure.treetable.TreeTableTree
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bindable.getRenderer
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.utils.BeGridUI
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.Component
import java.awt.event.MouseEvent
import java.util.EventObject
import java.util.WeakHashMap
import javax.swing.AbstractButton
import javax.swing.AbstractCellEditor
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeCellEditor
import javax.swing.tree.TreeCellRenderer

/** Client property of a tree or table: the pattern its speed search is looking for. */
const val SPEED_SEARCH_PATTERN = "BeSpeedSearch.pattern"

/**
 * The line is the node's userObject; a value that is not a node, a node without a line, or a
 * column past the last element gives null.
 */
internal fun cellOf(node: Any?, column: Int): BeControl? =
  ((node as? DefaultMutableTreeNode)?.userObject as? BeTreeGridLine)?.columnElements?.getOrNull(column)

/** The table of a tree table's tree, else the component itself: the one that has focus and client properties. */
internal fun hostOf(c: JComponent): JComponent = (c as? TreeTableTree)?.treeTable ?: c

// One renderer per control, so that the component it reuses is not added to the painter again on each paint.
private val renderers = WeakHashMap<BeControl, ITreeGridRenderer<BeControl>?>()
/**
 * Shared by every cell without a renderer, so each use resets all of the properties it shows.
 */
private val textLabel = JLabel()

/**
 * Membership is tested apart from the lookup so that a null renderer is cached too and getRenderer
 * is not asked again for that control.
 */
private fun cellRenderer(control: BeControl): ITreeGridRenderer<BeControl>? =
  if (control in renderers) renderers[control] else getRenderer(control).also { renderers[control] = it }

/** Paints [control] with its renderer; a control without one shows its texts. */
fun renderControl(host: JComponent?, control: BeControl?, settings: RdCellSettings): JComponent =
  control?.let { cellRenderer(it)?.reset(host, it, settings) }
    ?: textLabel.apply {
      // Texts are joined with spaces, as for search; a null control gives an empty label.
      text = control?.descendantsOfType<BeAbstractText>()?.joinToString(" ") { it.getText() } ?: ""
      horizontalAlignment = SwingConstants.LEADING
      toolTipText = control?.tooltip?.value
      isEnabled = settings.isEnabled
      foreground = BeGridUI.getForeground(settings.isSelected, settings.hasFocus)
      with(BeGridUI) { applyBackground(settings, host?.background) }
    }

/**
 * Only labels and buttons take the alignment; a null or unlisted alignment leaves the component
 * unchanged.
 */
private fun JComponent.align(alignment: BeAlignment?): JComponent = apply {
  val value = when (alignment) {
    BeAlignment.Left -> SwingConstants.LEADING
    BeAlignment.Center -> SwingConstants.CENTER
    BeAlignment.Right -> SwingConstants.TRAILING
    else -> return@apply
  }
  when (this) {
    is JLabel -> horizontalAlignment = value
    is AbstractButton -> horizontalAlignment = value
  }
}

/**
 * Makes cell text show literally inside the HTML built for the highlight.
 */
private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** Renders the cell controls of a line: the first one in a tree, the column's one in a table. */
class RdCellRenderer(private val columnAlignments: List<BeAlignment>, private val isHighlightPattern: Boolean) : TreeCellRenderer, TableCellRenderer {
  // A tree shows only the control of the line's first column.
  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component =
    render(tree, cellOf(value, 0), 0, selected)

  // The view column is mapped to the model column so that alignment follows the column even after
  // reordering.
  override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component =
    render(table, value as? BeControl, table.convertColumnIndexToModel(column), isSelected)

  private fun render(component: JComponent, control: BeControl?, column: Int, selected: Boolean): JComponent {
    val host = hostOf(component)
    // Focus and enabled state are read from the host, not from the component being painted.
    val settings = RdCellSettings(selected, host.hasFocus(), isEnabled = host.isEnabled)
    val result = renderControl(component, control, settings).align(columnAlignments.getOrNull(column))
    val pattern = host.getClientProperty(SPEED_SEARCH_PATTERN) as? String
    // Only a JLabel result is rewritten, and only when its text is not already HTML.
    if (isHighlightPattern && !pattern.isNullOrEmpty() && result is JLabel) {
      val text = result.text ?: ""
      // Example: text "Foo bar" with pattern "BA" gives at = 4, so the label shows "Foo ", then
      // the highlighted "ba", then "r"; the highlight keeps the text's own case.
      val at = text.indexOf(pattern, ignoreCase = true)
      if (at >= 0 && !text.startsWith("<html>")) result.text = "<html>" + escape(text.take(at)) +
        "<span style='background:#FFE65C;color:black'>" + escape(text.substring(at, at + pattern.length)) + "</span>" +
        escape(text.substring(at + pattern.length)) + "</html>"
    }
    return result
  }
}

/**
 * Edits a cell in place: an editable renderer edits with its editor component, any other control with its live view,
 * which lives until editing ends.
 */
class RdCellEditor(private val tree: JTree?, private val columnAlignments: List<BeAlignment>) : AbstractCellEditor(), TableCellEditor, TreeCellEditor {
  companion object {
    /**
     * A control with a renderer is editable only when that renderer is editable and contains an
     * editor; without one, any enabled control that is not plain text is editable through its live
     * view.
     */
    fun canEdit(control: BeControl?): Boolean = control != null && control.enabled.value &&
      (cellRenderer(control)?.let { it.isEditable && it.containsEditor(control) } ?: (control !is BeAbstractText))
  }

  // a tree writes it back into the node, so it is the node's line there
  private var value: Any? = null
  private var session: LifetimeDefinition? = null

  override fun getCellEditorValue(): Any? = value

  override fun isCellEditable(e: EventObject?): Boolean {
    // a table has checked its model's cell already
    val source = (e?.source ?: tree) as? JTree ?: return true
    if (source is TreeTableTree) return true
    // A mouse event checks the node under the pointer; any other start checks the lead selection.
    val path = if (e is MouseEvent) source.getPathForLocation(e.x, e.y) else source.leadSelectionPath
    return canEdit(cellOf(path?.lastPathComponent, 0))
  }

  override fun getTreeCellEditorComponent(tree: JTree, value: Any?, isSelected: Boolean, expanded: Boolean, leaf: Boolean, row: Int): Component =
    edit(tree, cellOf(value, 0), 0, isSelected).also { this.value = (value as? DefaultMutableTreeNode)?.userObject }

  override fun getTableCellEditorComponent(table: JTable, value: Any?, isSelected: Boolean, row: Int, column: Int): Component =
    edit(table, value as? BeControl, table.convertColumnIndexToModel(column), isSelected).also { this.value = value }

  private fun edit(host: JComponent, control: BeControl?, column: Int, selected: Boolean): JComponent {
    // A live view left from a previous edit is released first, so at most one session exists at a
    // time.
    endSession()
    // A cell without a control gets an empty label.
    control ?: return JLabel()
    val renderer = cellRenderer(control)
    val result = if (renderer != null && renderer.isEditable && renderer.containsEditor(control))
      // The renderer is asked for its editor by isEditor = true and drawn as focused; for a toggle
      // button this adds the click handler.
      renderer.reset(host, control, RdCellSettings(selected, true, isEditor = true, isEnabled = hostOf(host).isEnabled))
    else control.getView(Lifetime.Eternal.createNested().also { session = it })
    return result.align(columnAlignments.getOrNull(column))
  }

  private fun endSession() {
    session?.terminate()
    session = null
  }

  /**
   * super notifies the editor listeners before the session ends.
   */
  override fun stopCellEditing(): Boolean = super.stopCellEditing().also { endSession() }

  override fun cancelCellEditing() {
    super.cancelCellEditing()
    endSession()
  }
}
