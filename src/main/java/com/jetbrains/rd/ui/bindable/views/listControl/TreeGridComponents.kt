package com.jetbrains.rd.ui.bindable.views.listControl

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.ui.treeStructure.Tree
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.StatusText
import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSortKey
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.RdCellEditor
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.RdCellRenderer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rdclient.util.idea.ui.bindToBeEmptyText
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.RowSorter
import javax.swing.SortOrder
import javax.swing.UIManager
import javax.swing.plaf.basic.BasicTreeUI
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableModel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/** Data a tree grid gives to actions: its control id and its selected lines. */
val BE_CONTROL_ID = DataKey<String>("BeControlId")
/**
 * Lines appear in the order of the tree's selection paths.
 */
val SELECTED_LINES = DataKey<List<BeTreeGridLine>>("BeSelectedLines")

/**
 * Null for the root, for non-tree nodes and for nodes without a line.
 */
internal fun lineOf(node: Any?) = (node as? DefaultMutableTreeNode)?.userObject as? BeTreeGridLine
/**
 * Throws ClassCastException on a node without a line; use lineOf where that can happen.
 */
internal fun DefaultMutableTreeNode.line(): BeTreeGridLine = userObject as BeTreeGridLine

/** The tree of a grid's component: the tree itself or a tree table's tree. */
internal fun treeOf(component: Component?): JTree? = (component as? TreeTable)?.tree ?: component as? JTree

/**
 * Empty when there is no tree or no selection; selected nodes without a line are skipped.
 */
internal fun selectedLines(component: Component?): List<BeTreeGridLine> =
  treeOf(component)?.selectionPaths.orEmpty().mapNotNull { lineOf(it.lastPathComponent) }

fun tableGetData(sink: DataSink, table: JTable, controlId: String) {
  sink[BE_CONTROL_ID] = controlId
  sink[SELECTED_LINES] = selectedLines(table)
}

/** The default offset is the look and feel's indent. */
fun Tree.setChildIndent(size: ChildOffsetSize) {
  // The when must stay exhaustive, so a new ChildOffsetSize value needs a branch here before this
  // compiles.
  val indent: Int = when (size) {
    ChildOffsetSize.DEFAULT -> UIManager.getInt("Tree.rightChildIndent")
  }
  (ui as? BasicTreeUI)?.rightChildIndent = indent
}

/**
 * setBusy runs on each value of progress while lifetime lives.
 */
fun bindProgress(lifetime: Lifetime, progress: IPropertyView<Boolean>, setBusy: (Boolean) -> Unit) = progress.advise(lifetime, setBusy)

/** A column of a tree table: shows the line's cell control at [index]. */
class TreeGridListColumn(
  private val renderer: RdCellRenderer,
  val columnDefinition: BeColumnDefinition,
  private val index: Int,
  columnAlignments: List<BeAlignment>
) : ColumnInfo<Any?, BeControl?>(columnDefinition.columnName) {
  // One editor per column, shared by all its cells.
  private val editor = RdCellEditor(null, columnAlignments)
  val canBeSorted: Boolean get() = columnDefinition.isSortable

  // Null for nodes without a line and for lines with fewer column elements than index + 1.
  override fun valueOf(item: Any?): BeControl? = lineOf(item)?.columnElements?.getOrNull(index)
  override fun isCellEditable(item: Any?) = RdCellEditor.canEdit(valueOf(item))
  override fun getRenderer(item: Any?): TableCellRenderer = renderer
  override fun getEditor(item: Any?): TableCellEditor = editor
}

/** The tree of a single-column grid, showing the grid's empty text and its progress as a wait cursor. */
class BeTree(lifetime: Lifetime, model: DefaultTreeModel, showAsList: Boolean, viewModel: BeTreeGrid) : Tree(model) {
  /**
   * The empty text shows only while the tree has no rows.
   */
  val emptyText: StatusText = object : StatusText(this@BeTree) {
    override fun isStatusVisible() = rowCount == 0
  }

  init {
    // As a list, the tree shows no expand handles.
    showsRootHandles = !showAsList
    emptyText.bindToBeEmptyText(lifetime, viewModel.emptyText)
    // A null cursor makes the tree use its parent's cursor again once progress ends.
    bindProgress(lifetime, viewModel.progress) { cursor = if (it) Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) else null }
  }

  override fun paintComponent(g: Graphics) {
    // The empty text is painted after the tree so it is drawn on top.
    super.paintComponent(g)
    emptyText.paint(this, g)
  }
}

/**
 * Sorting is done by the model: a click on a sortable header sends the new sort keys, and the rows follow the model's
 * view-to-model map while it covers every row.
 */
class BackendRowSorter(
  lifetime: Lifetime,
  private val model: TableModel,
  private val sortableColumns: Array<Boolean>,
  private val viewToModelMap: IPropertyView<List<Int>>,
  private val onSortKeysChanged: (List<BeSortKey>) -> Unit
) : RowSorter<TableModel>() {
  private var keys: List<SortKey> = emptyList()
  /**
   * The map is used only while its size equals the row count; otherwise rows keep model order.
   * With 3 rows and map [2, 0, 1], view row 0 shows model row 2 and model row 0 shows at view row
   * 1.
   */
  private val map get() = viewToModelMap.value.takeIf { it.size == model.rowCount }

  init {
    // Each new map from the model re-sorts the view.
    viewToModelMap.change.advise(lifetime) { fireRowSorterChanged(null) }
  }

  override fun getModel() = model

  /** Ascending first, then flips on each click on the same column. */
  override fun toggleSortOrder(column: Int) {
    // Clicks on unsortable columns and on indexes beyond sortableColumns are ignored.
    if (!sortableColumns.getOrElse(column) { false }) return
    val key = keys.firstOrNull()
    // Only the first key counts: (2, ASCENDING) and a click on column 2 give DESCENDING; any other
    // state gives ASCENDING.
    val order = if (key?.column == column && key.sortOrder == SortOrder.ASCENDING) SortOrder.DESCENDING else SortOrder.ASCENDING
    setSortKeys(listOf(SortKey(column, order)))
  }

  override fun setSortKeys(keys: List<SortKey>?) {
    // Null means no sorting; the list is copied so later changes to the caller's list cannot
    // change the keys.
    this.keys = keys.orEmpty().toList()
    fireSortOrderChanged()
    // Both DESCENDING and UNSORTED reach the model as not ascending.
    onSortKeysChanged(this.keys.map { BeSortKey(it.column, it.sortOrder == SortOrder.ASCENDING) })
  }

  override fun getSortKeys(): List<SortKey> = keys
  /**
   * An index the map lacks maps to itself.
   */
  override fun convertRowIndexToModel(index: Int) = map?.getOrNull(index) ?: index
  /**
   * Linear search; a row the map lacks maps to itself.
   */
  override fun convertRowIndexToView(index: Int) = map?.indexOf(index)?.takeIf { it >= 0 } ?: index
  /**
   * Nothing is filtered here, so the view always has as many rows as the model.
   */
  override fun getViewRowCount() = model.rowCount
  override fun getModelRowCount() = model.rowCount
  /**
   * Model change events are ignored; the view follows only the map property.
   */
  override fun modelStructureChanged() {}
  override fun allRowsChanged() {}
  override fun rowsInserted(firstRow: Int, endRow: Int) {}
  override fun rowsDeleted(firstRow: Int, endRow: Int) {}
  override fun rowsUpdated(firstRow: Int, endRow: Int) {}
  override fun rowsUpdated(firstRow: Int, endRow: Int, column: Int) {}
}

/** Expands or collapses every node of a single-column grid's tree. */
class BeTreeExpander(private val tree: JTree) {
  fun expandAll() {
    var row = 0
    // rowCount is read again on each pass, so rows revealed by an expansion are expanded as well.
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  fun collapseAll() {
    // Going bottom-up keeps the rows still to be visited at their indexes, since collapsing a row
    // moves only the rows below it.
    for (row in tree.rowCount - 1 downTo 0) tree.collapseRow(row)
  }
}

/** The grid's outer panel: gives actions the grid's id, its selected lines and, for a tree, its expander. */
internal class BeTreeOrTableClosure(
  private val component: JComponent,
  private val showAsList: Boolean,
  private val tree: Tree,
  private val owner: BeTreeOrTable,
  layout: LayoutManager
) : JPanel(layout), UiDataProvider {
  override fun uiDataSnapshot(sink: DataSink) {
    // Supplies the grid's data for actions.
    sink[BE_CONTROL_ID] = owner.viewModel.controlId.value
    sink[SELECTED_LINES] = selectedLines(component)
    // Only a tree-shaped grid that is not a tree table gets an expander.
    if (!showAsList && component !is TreeTable) sink[PlatformDataKeys.TREE_EXPANDER] = BeTreeExpander(tree)
  }
}
