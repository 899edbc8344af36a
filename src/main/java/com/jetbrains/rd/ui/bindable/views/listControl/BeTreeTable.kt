/*
 * A tree table that displays and edits a BeTreeGrid view model. It hides the root node and takes
 * per-column renderers and editors from the TreeGridListColumn array, and it can start cell
 * editing automatically. At construction it binds busy painting and empty text to the view model
 * for the given lifetime. It then turns off Swing's auto-resize and hands column sizing to a
 * BeTreeGridSizeAdjuster, which reads the scroll pane's viewport width. Both selection changes and
 * gained focus lead to editCell, but only when focus stays under the table's own top-level
 * ancestor.
 */
package com.jetbrains.rd.ui.bindable.views.listControl

import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBViewport
import com.intellij.ui.table.JBTable
import com.intellij.ui.treeStructure.treetable.DefaultTreeTableExpander
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.ui.treeStructure.treetable.TreeTableCellRenderer
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bindable.views.listControl.utils.pathToRoot
import com.jetbrains.rd.ui.bindable.views.utils.BeMagicMargin
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.util.idea.ui.bindToBeEmptyText
import java.awt.Component
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.event.ListSelectionEvent
import javax.swing.table.JTableHeader
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

class BeTreeTable(lifetime: Lifetime, tableModel: ListTreeTableModelOnColumns, private val showAsList : Boolean, private val columns: Array<TreeGridListColumn>, private val viewModel: BeTreeGrid, private val scrollPane: JBScrollPane) : TreeTable(tableModel), UiDataProvider {
  private var adjuster: BeTreeGridSizeAdjuster? = null
  /**
   * Starts at -1 so that the first layout with a positive viewport width always triggers an
   * adjustment.
   */
  private var lastWidth: Int = -1
  private val treeTableExpander = DefaultTreeTableExpander(this)

  init {
    putClientProperty(JBViewport.FORCE_VISIBLE_ROW_COUNT_KEY, true)
    setVisibleRowCount(viewModel.configuration.visibleRowsCount)

    bindProgress(lifetime, viewModel.progress) {
      setPaintBusy(it)
    }

    //Disabling `cell selection mode` only in columns
    processCursorKeys = viewModel.configuration.columnDefinitions.size != 1 && viewModel.configuration.autoStartEditing

    emptyText.bindToBeEmptyText(lifetime, viewModel.emptyText)

    enableManualCellSizer(this, lifetime, scrollPane)
  }

  private fun enableManualCellSizer(component: TreeTable, lifetime: Lifetime, scrollPane: JBScrollPane) {
      // With auto-resize off, Swing no longer spreads the width across the columns, so the
      // adjuster alone sets the column widths.
      component.autoResizeMode = JTable.AUTO_RESIZE_OFF

    val visibleRowCount = viewModel.configuration.visibleRowsCount

    // The width is passed as a lambda, so the adjuster reads the current viewport width on each
    // call instead of a size captured here. A header adds BeMagicMargin.extraHeaderWidth; without
    // a header the extra width is 0.
    adjuster = BeTreeGridSizeAdjuster(component,
      { scrollPane.viewport.size.width },
      if (viewModel.configuration.hasHeader) BeMagicMargin.extraHeaderWidth else 0,
      visibleRowCount,
      scrollPane,
      viewModel.configuration.changeParentSize,
      lifetime)

    // The listener is on the scroll pane rather than the table, so resizing the surrounding pane
    // is enough to re-adjust the cells.
    scrollPane.addComponentListener(object : ComponentAdapter() {
      override fun componentResized(e: ComponentEvent?) {
        adjuster?.adjustCells(null, false)
      }
    })
  }

  override fun doLayout() {
    super.doLayout()

    // Re-adjust cells only when the viewport width actually changes
    val newWidth = scrollPane.viewport.size.width
    // For example, a width of 0 before the pane is shown is skipped. Widths of 400 and then 400
    // again adjust only once, and a later 520 adjusts again.
    if (newWidth > 0 && newWidth != lastWidth) {
      lastWidth = newWidth
      adjuster?.adjustImmediately()
      return
    }
  }

  override fun createDefaultTableHeader(): JTableHeader {
    return JBTable.JBTableHeader(this)
  }

  override fun createTableRenderer(treeTableModel: TreeTableModel): TreeTableCellRenderer {
    val tableRenderer = super.createTableRenderer(treeTableModel)

    // Hide the root node
    tableRenderer.isRootVisible = false

    return tableRenderer
  }

  /**
   * The columns array is indexed directly by the column argument, so its order must match the
   * table's columns. In tree mode, column 0 keeps the TreeTable renderer, which draws the
   * indentation and expand handles.
   */
  override fun getCellRenderer(row: Int, column: Int): TableCellRenderer {
    val treePath = (tree.getPathForRow(row)) ?: return super.getCellRenderer(row, column)
    if (column == 0 && !showAsList) {
      return super.getCellRenderer(row, column)
    }
    val node = treePath.lastPathComponent
    val columnInfo = columns[column]
    return columnInfo.getRenderer(node)
  }

  override fun getCellEditor(row: Int, column: Int): TableCellEditor {
    // Follows the same rule as getCellRenderer: rows without a tree path and the tree column in
    // tree mode fall back to the TreeTable editor.
    val treePath = (tree.getPathForRow(row)) ?: return super.getCellEditor(row, column)
    val node = treePath.lastPathComponent
    val columnInfo = columns[column]
    val editor = columnInfo.getEditor(node)
    if (column == 0 && !showAsList) {
      return super.getCellEditor(row, column)
    }
    return editor
  }

  override fun columnSelectionChanged(e: ListSelectionEvent?) {
    super.columnSelectionChanged(e)
  }

  override fun changeSelection(row: Int, column: Int, toggle: Boolean, extend: Boolean) {
    super.changeSelection(row, column, toggle, extend)

    val ideFocusManager = IdeFocusManager.getGlobalInstance()
    // Waits for focus to settle, then starts editing only if the focus owner sits under the same
    // top-level ancestor as this table, as detachedComponent compares the ends of both root paths.
    ideFocusManager.doWhenFocusSettlesDown {
      // The configuration flag is read when the deferred block runs, not when the selection
      // changed.
      if (viewModel.configuration.autoStartEditing &&
        !detachedComponent(ideFocusManager.focusOwner)) {
        editCell()
      }
    }
  }

  override fun processFocusEvent(e: FocusEvent?) {
    super.processFocusEvent(e)

    // Only FOCUS_GAINED events count. A null opposite component makes detachedComponent return
    // true, so focus arriving with no known source never starts editing.
    if(viewModel.configuration.autoStartEditing &&
       e?.id == FocusEvent.FOCUS_GAINED &&
       !detachedComponent(e.oppositeComponent)) {
      editCell()
    }
  }

  /**
   * Compares the last element of each component's pathToRoot. A null component yields null, which
   * never equals the table's root, so it counts as detached.
   */
  private fun detachedComponent(component: Component?): Boolean {
    val outerComponent = this.pathToRoot().last()
    val oppositeComponent = component?.pathToRoot()?.last()
    // Check that focus is somehow detached: we've got focus from some elements off table component
    return outerComponent != oppositeComponent
  }

  /**
   * Works on the current selectedRow and selectedColumn, so it relies on changeSelection or an
   * earlier selection having set them.
   */
  private fun editCell() {
    // Scroll to a row to start editing
    scrollRectToVisible(getCellRect(selectedRow, selectedColumn, true))

    editCellAt(selectedRow, selectedColumn)
    val editorAsJComponent = editorComponent as? JComponent
    val ideFocusManager = IdeFocusManager.getGlobalInstance()
    // Focus is moved only when the editor is a JComponent that does not already own focus, which
    // avoids repeated focus requests.
    if (editorAsJComponent != null && ideFocusManager.focusOwner != editorAsJComponent) {
      ideFocusManager.getFocusTargetFor(editorAsJComponent)?.requestFocusInWindow()
    }
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // The expander lets tree expand and collapse actions work on this table. tableGetData adds
    // further table data keyed by the view model's controlId.
    sink.set(LangDataKeys.NO_NEW_ACTION, true)
    sink.set(PlatformDataKeys.TREE_EXPANDER, treeTableExpander)
    tableGetData(sink, this, viewModel.controlId.value)
  }
}
