/*
 * Keeps a tree-table's column widths, row height and scroll-pane viewport size matched to what its
 * renderers draw. Table-model events, tree-model events under the root and model swaps each queue
 * an AdjustRequest. A debounced queue runs only the latest request on the UI dispatcher, 300 ms
 * after the last one arrives. That run goes through adjustImmediately to the static adjustCells,
 * which measures header and cell renderers, gives Fit columns their content width and splits the
 * remaining width among Fill columns by multiplier. It then sizes the viewport and, when the owner
 * may resize, resizes the parent popup.
 */
package com.jetbrains.rd.ui.bindable.views.listControl

import com.intellij.openapi.application.UI
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.ui.treeStructure.treetable.TreeTableCellRenderer
import com.intellij.util.ui.update.DebouncedUpdates
import com.intellij.util.ui.update.UpdateQueue
import com.jetbrains.ide.model.uiautomation.BeChangeOwnerSize
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.ui.bindableUi.views.utils.resizeParentPopup
import java.awt.Dimension
import javax.swing.JScrollPane
import javax.swing.UIManager
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableColumn
import javax.swing.table.TableModel
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers

class BeTreeGridSizeAdjuster(
    private val treeOrTable: TreeTable,
    private val getWidth: () -> Int,
    private val headerExtraWidth: Int,
    private val visibleRowCount: Int,
    private val scrollPane: JScrollPane,
    private val changeParentSize: BeChangeOwnerSize,
    lifetime: Lifetime
) : TableModelListener, TreeModelListener {
    companion object {
        /**
         * Adjust cell sizes, so they match contents.
         */
        fun adjustCells(scrollPane: JScrollPane, treeTable: TreeTable, maxWidth: Int, headerExtraWidth: Int,
                        visibleRowCount: Int,
                        changeParentSize: BeChangeOwnerSize,
                        updateWidth: Boolean = true,
                        updateHeight: Boolean = true) {
            // Column definitions come only from ListTreeTableModelOnColumns, so any other model
            // leaves the table untouched. Each columnInfo is cast to TreeGridListColumn, so
            // another column type would throw here.
            if (treeTable.tableModel !is ListTreeTableModelOnColumns) return
            val columnInfos = (treeTable.tableModel as ListTreeTableModelOnColumns).columnInfos
            val tableColumns = treeTable.columnModel.columns.toList()

            var fillMultiplierSum = 0
            val columnsData = mutableListOf<ColumnData>()
            // The last Fill column later takes whatever width is left, so rounding in the other
            // shares never leaves a gap or an overflow.
            var lastFillColumnIndex = 0
            for (columnIndex in tableColumns.indices) {
                val columnInfo = columnInfos[columnIndex] as TreeGridListColumn
                val type = columnInfo.columnDefinition.size.unit
                val multiplier = columnInfo.columnDefinition.size.multiplier
                if (type == BeSizingType.Fill) {
                    fillMultiplierSum += multiplier
                    lastFillColumnIndex = columnIndex
                }
                // A column starts at header text width plus the sort icon plus headerExtraWidth;
                // row contents can only raise this minimum.
                val headerWidth = getColumnHeaderWidth(treeTable, columnIndex) +
                        optionalSortIconWidth(columnInfo) +
                        headerExtraWidth
                columnsData.add(ColumnData(type, multiplier, headerWidth))
            }

            // Preferred height
            var preferredRowHeight = treeTable.rowHeight
            // Every row and column is rendered to measure it, so the cost grows as rows × columns.
            for (rowIndex in 0 until treeTable.rowCount) {
                for (columnIndex in tableColumns.indices) {
                    val columnData = columnsData[columnIndex]
                    val cellDataSize = getCellDataSize(treeTable, rowIndex, columnIndex)
                    preferredRowHeight = maxOf(cellDataSize.height, preferredRowHeight)

                    // Preferred width
                    // Row contents widen fill columns only when the owner may change its width
                    if (columnData.type == BeSizingType.Fit || (changeParentSize != BeChangeOwnerSize.NONE && changeParentSize != BeChangeOwnerSize.HEIGHT)) {
                        val newMinWidth = max(cellDataSize.width, columnData.minWidth)
                        if (newMinWidth > columnData.minWidth)
                            columnsData[columnIndex] = ColumnData(columnData.type, columnData.multiplier, newMinWidth)
                    }
                }
            }

            // Row height only ever grows here, never shrinks below the table's current value.
            if (preferredRowHeight > treeTable.rowHeight) {
                treeTable.rowHeight = preferredRowHeight
            }

            // For example, maxWidth 500 with Fit columns of 80 and 120 leaves 300 for Fill
            // columns; the result goes negative when Fit columns exceed maxWidth.
            val widthToFill = maxWidth - columnsData.filter { it.type == BeSizingType.Fit }.sumOf { it.minWidth }

            // apply widths
            var remainingWidthToFill = widthToFill
            for (columnIndex in columnsData.indices) {
                val tableColumn: TableColumn = treeTable.columnModel.getColumn(columnIndex)
                val columnData = columnsData[columnIndex]
                if (columnData.type == BeSizingType.Fit) {
                    tableColumn.minWidth = columnData.minWidth
                    tableColumn.width = columnData.minWidth
                    tableColumn.preferredWidth = columnData.minWidth
                } else if (columnData.type == BeSizingType.Fill) {
                    // Throws IllegalArgumentException when a Fill column has no multiplier.
                    require(fillMultiplierSum > 0 && columnData.multiplier != null)
                    tableColumn.minWidth = columnData.minWidth
                    // With widthToFill 300 and multipliers 1 and 2 (sum 3), the first column gets
                    // 100, which leaves 200 for the last. A share below a column's minWidth
                    // subtracts the minWidth instead, which shrinks what the last column receives.
                    val fillWidth = if (lastFillColumnIndex == columnIndex) {
                        remainingWidthToFill
                    }
                    else {
                        (widthToFill.toDouble() / fillMultiplierSum * columnData.multiplier).roundToInt()
                    }
                    remainingWidthToFill -= max(fillWidth, columnData.minWidth)
                    // TableColumn.setWidth clamps to minWidth, so a share smaller than the content
                    // width still yields the content width.
                    tableColumn.width = fillWidth
                    tableColumn.preferredWidth = fillWidth
                }
            }

            // With no resizing column, JTable's layout distributes widths from the preferred
            // widths just set.
            treeTable.tableHeader?.resizingColumn = null
            treeTable.repaint()

            // Adjust the size of scrollPane (i.e. all this in case of table in scrollPane)
            val treeModel = treeTable.tree.model
            // Counts only the root's direct children, not expanded descendants, and caps that
            // count at visibleRowCount unless visibleRowCount is negative.
            val rowCount = if (visibleRowCount < 0) treeModel.getChildCount(treeModel.root) else min(visibleRowCount, treeModel.getChildCount(treeModel.root))
            // use preferredRowHeight instead of current row height - it won't be the same in case of redundant subrows and default tree renderer
            @Suppress("UnstableApiUsage") val addExtraSpace = Registry.`is`("ide.preferred.scrollable.viewport.extra.space")
            // Adds half a row of slack only when the registry flag is on and the table shows fewer
            // rows than are counted.
            val viewportExtraSpace = if (addExtraSpace && treeTable.visibleRowCount < rowCount) preferredRowHeight / 2 else 0
            // When the owner may change width, the width widens to the sum of column minimums but
            // never drops below maxWidth.
            val preferedWidth = if (changeParentSize != BeChangeOwnerSize.HEIGHT && updateWidth)
                maxOf(maxWidth, columnsData.sumOf { it.minWidth })
            else
                maxWidth

            // For example, 5 root rows at a preferred height of 24 give a viewport height of 120.
            val preferedHeight = if (changeParentSize != BeChangeOwnerSize.WIDTH && updateHeight)
                rowCount * preferredRowHeight
            else
                treeTable.preferredSize.height

            if (changeParentSize != BeChangeOwnerSize.NONE) {
                scrollPane.viewport.preferredSize = Dimension(preferedWidth, preferedHeight + viewportExtraSpace)
                resizeParentPopup(treeTable, updateWidth, updateHeight)
            }
            else {
                // With a fixed owner the viewport is sized to exactly visibleRowCount rows,
                // however many rows the model holds; a negative count covers all root rows.
                scrollPane.viewport.preferredSize = Dimension(preferedWidth, preferredRowHeight * (if (visibleRowCount < 0) rowCount else visibleRowCount) + viewportExtraSpace)
            }
        }

        /**
         * @return header width or 0 if there is no header renderer
         */
        private fun getColumnHeaderWidth(treeTable: TreeTable, column: Int): Int {
            val tableColumn: TableColumn = treeTable.columnModel.getColumn(column)
            val value: Any? = tableColumn.headerValue
            var renderer: TableCellRenderer? = tableColumn.headerRenderer
            if (renderer == null) {
                renderer = treeTable.tableHeader?.defaultRenderer
            }
            if (renderer == null) {
                return 0
            }
            // Row -1 marks a header cell for the renderer.
            val c = renderer.getTableCellRendererComponent(treeTable, value, false, false, -1, column)
            return c.preferredSize.width
        }

        private fun optionalSortIconWidth(columnInfo: TreeGridListColumn): Int = if (columnInfo.canBeSorted) {
            // Reserve space for the sort arrow in the header of sortable columns
            UIManager.getIcon("Table.ascendingSortIcon").iconWidth
        }
        else 0

        private fun getCellDataSize(treeTable: TreeTable, row: Int, column: Int): Dimension {
            val cellRenderer: TableCellRenderer = treeTable.getCellRenderer(row, column)
            val component = treeTable.prepareRenderer(cellRenderer, row, column)
            with(component) {
                // The tree column's renderer reports height 0, so the tree column never drives row
                // height; other cells add intercell spacing.
                val height = if (cellRenderer is TreeTableCellRenderer) 0 else preferredSize.height + treeTable.intercellSpacing.height
                return Dimension(preferredSize.width + treeTable.intercellSpacing.width, height)
            }
        }

        /**
         * Immutable; a column's entry is replaced whenever a cell needs a larger minimum width.
         */
        private data class ColumnData(val type: BeSizingType, val multiplier: Int?, val minWidth: Int)
    }

    /**
     * A null changeParentSize means the constructor's owner-size mode applies when the request
     * runs.
     */
    private data class AdjustRequest(val changeParentSize: BeChangeOwnerSize? = null, val width: Boolean = true, val height: Boolean = true)

    private val logger = Logger.getInstance(BeTreeGridSizeAdjuster::class.java)
    /**
     * restartTimerOnAdd delays the adjustment until events pause for 300 ms; runLatest drops
     * earlier requests, so only the last flags take effect.
     */
    private val adjustQueue = DebouncedUpdates.forScope<AdjustRequest>(lifetime.coroutineScope, "tree-grid-size-adjust", 300.toDuration(DurationUnit.MILLISECONDS))
        .withContext(Dispatchers.UI)
        .withComponentModality(treeOrTable)
        .restartTimerOnAdd(true)
        .runLatest {
            adjustImmediately(it.changeParentSize, it.width, it.height)
        }


    init {
        // On a model swap, the table listener moves from the old model to the new one and an
        // adjustment is queued.
        treeOrTable.addPropertyChangeListener {
            if ("model" == it.propertyName) {
                // Both old and new values are cast without null checks, so a null model here
                // throws.
                var model = it.oldValue as TableModel
                model.removeTableModelListener(this)
                model = it.newValue as TableModel
                model.addTableModelListener(this)
                adjustCells()
            }
        }
        treeOrTable.model.addTableModelListener(this)
        treeOrTable.tree.model.addTreeModelListener(this)
    }

    override fun tableChanged(e: TableModelEvent) {
        logger.trace { "tableChanged ${toLog(e)}" }
        adjustCells()
    }

    /**
     * Queued rather than immediate, so bursts of model events cost one measurement pass.
     */
    fun adjustCells(changeParentSize: BeChangeOwnerSize? = null, width: Boolean = true, height: Boolean = true) {
        adjustQueue.queue(AdjustRequest(changeParentSize, width, height))
    }

    fun adjustImmediately(changeParentSize: BeChangeOwnerSize? = null, width: Boolean = true, height: Boolean = true) {
        // Resolves the per-request override against the instance default before the static layout
        // runs.
        val changeParentSize = changeParentSize ?: this.changeParentSize
        adjustCells(scrollPane, treeOrTable, getWidth(), headerExtraWidth, visibleRowCount, changeParentSize, width, height)
    }

    override fun treeNodesChanged(e: TreeModelEvent?) {
        // A path count of 1 means the affected nodes are direct children of the root, the same
        // rows that adjustCells counts.
        if (e?.treePath?.pathCount == 1)
            adjustCells()
    }

    override fun treeNodesInserted(e: TreeModelEvent?) {
        if (e?.treePath?.pathCount == 1)
            adjustCells()
    }

    override fun treeNodesRemoved(e: TreeModelEvent?) {
        if (e?.treePath?.pathCount == 1)
            adjustCells()
    }

    /**
     * A structural change may replace whole subtrees, so it always triggers an adjustment whatever
     * the path.
     */
    override fun treeStructureChanged(e: TreeModelEvent?) {
        adjustCells()
    }
}
