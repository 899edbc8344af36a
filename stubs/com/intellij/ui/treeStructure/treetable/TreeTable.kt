// Plain stand-in for the host platform's tree table: a table with one row per visible node of its
// tree, the tree drawn in the first column.
package com.intellij.ui.treeStructure.treetable

import com.intellij.ui.table.JBTable
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.ColumnInfo
import java.awt.Component
import java.awt.Graphics
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.CellEditor
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.event.*
import javax.swing.table.*
import javax.swing.tree.*

interface TreeTableModel : TreeModel {
    fun getColumnCount(): Int
    fun getColumnName(column: Int): String
    fun getValueAt(node: Any?, column: Int): Any?
    fun isCellEditable(node: Any?, column: Int): Boolean
    fun setValueAt(aValue: Any?, node: Any?, column: Int)
}

@Suppress("UNCHECKED_CAST")
open class ListTreeTableModelOnColumns(root: TreeNode?, val columnInfos: Array<out ColumnInfo<*, *>>) : DefaultTreeModel(root), TreeTableModel {
    private fun column(c: Int) = columnInfos[c] as ColumnInfo<Any?, Any?>
    override fun getColumnCount() = columnInfos.size
    override fun getColumnName(column: Int) = columnInfos[column].name
    override fun getValueAt(node: Any?, column: Int) = column(column).valueOf(node)
    override fun isCellEditable(node: Any?, column: Int) = column(column).isCellEditable(node)
    override fun setValueAt(aValue: Any?, node: Any?, column: Int) = column(column).setValue(node, aValue)
}

/** Table model over the visible rows of the table's tree. */
open class TreeTableModelAdapter(val treeTableModel: TreeTableModel, private val table: TreeTable) : AbstractTableModel() {
    private fun node(row: Int) = table.tree.getPathForRow(row)?.lastPathComponent
    override fun getRowCount() = table.tree.rowCount
    override fun getColumnCount() = treeTableModel.getColumnCount()
    override fun getColumnName(column: Int) = treeTableModel.getColumnName(column)
    override fun getValueAt(row: Int, column: Int) = treeTableModel.getValueAt(node(row), column)
    override fun isCellEditable(row: Int, column: Int) = treeTableModel.isCellEditable(node(row), column)
    override fun setValueAt(aValue: Any?, row: Int, column: Int) = treeTableModel.setValueAt(aValue, node(row), column)
}

/** As a renderer it paints only the row being rendered. */
open class TreeTableTree(model: TreeModel, val treeTable: TreeTable) : Tree(model) {
    internal var visibleRow = 0

    override fun setBounds(x: Int, y: Int, w: Int, h: Int) = super.setBounds(x, 0, w, maxOf(treeTable.height, preferredSize.height))

    override fun paint(g: Graphics) {
        g.translate(0, -(getRowBounds(visibleRow)?.y ?: 0))
        super.paint(g)
    }
}

open class TreeTableCellRenderer(private val table: TreeTable, private val tree: TreeTableTree) : TableCellRenderer {
    var isRootVisible: Boolean
        get() = tree.isRootVisible
        set(value) { tree.isRootVisible = value }

    override fun getTableCellRendererComponent(t: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
        tree.visibleRow = table.convertRowIndexToModel(row)
        tree.background = if (isSelected) table.selectionBackground else table.background
        return tree
    }
}

/** Edits the tree column with the tree's cell editor. */
private class TreeColumnEditor(private val tree: JTree, private val editor: TreeCellEditor) : TableCellEditor, CellEditor by editor {
    override fun getTableCellEditorComponent(t: JTable, value: Any?, isSelected: Boolean, row: Int, column: Int): Component {
        val r = t.convertRowIndexToModel(row)
        val node = tree.getPathForRow(r)?.lastPathComponent
        return editor.getTreeCellEditorComponent(tree, node, isSelected, tree.isExpanded(r), tree.model.isLeaf(node), r)
    }
}

/** Rows follow the visible nodes of [tree]; the table's row selection and the tree's selection follow each other. */
open class TreeTable(treeTableModel: TreeTableModel) : JBTable() {
    val tableModel = treeTableModel
    /** When false, Left and Right collapse and expand the selected node. */
    var processCursorKeys = true
    private var syncing = false

    init {
        // Added before the tree's own listener, so it hears of a change after the tree has updated its rows.
        treeTableModel.addTreeModelListener(object : TreeModelListener {
            override fun treeNodesChanged(e: TreeModelEvent?) { if (rowCount > 0) adapter.fireTableRowsUpdated(0, rowCount - 1) }
            override fun treeNodesInserted(e: TreeModelEvent?) = refresh()
            override fun treeNodesRemoved(e: TreeModelEvent?) = refresh()
            override fun treeStructureChanged(e: TreeModelEvent?) = refresh()
        })
    }

    val tree = TreeTableTree(treeTableModel, this)
    private val treeRenderer = createTableRenderer(treeTableModel)
    private val adapter = TreeTableModelAdapter(treeTableModel, this)

    init {
        model = adapter
        tree.addTreeExpansionListener(object : TreeExpansionListener {
            override fun treeExpanded(event: TreeExpansionEvent?) = refresh()
            override fun treeCollapsed(event: TreeExpansionEvent?) = refresh()
        })
        tree.addTreeSelectionListener { syncSelection(true) }
        selectionModel.addListSelectionListener { syncSelection(false) }
    }

    open fun createTableRenderer(treeTableModel: TreeTableModel) = TreeTableCellRenderer(this, tree)

    private fun isTreeColumn(column: Int) = convertColumnIndexToModel(column) == 0

    private fun refresh() {
        val old = syncing
        syncing = true
        try { adapter.fireTableDataChanged() } finally { syncing = old }
        syncSelection(true)
    }

    private fun syncSelection(fromTree: Boolean) {
        if (syncing) return
        syncing = true
        try {
            if (fromTree) {
                selectionModel.clearSelection()
                tree.selectionRows?.filter { it < rowCount }?.map(::convertRowIndexToView)?.forEach { selectionModel.addSelectionInterval(it, it) }
            } else tree.selectionRows = selectedRows.map(::convertRowIndexToModel).toIntArray()
        } finally { syncing = false }
    }

    override fun getCellRenderer(row: Int, column: Int): TableCellRenderer =
        if (isTreeColumn(column)) treeRenderer else super.getCellRenderer(row, column)

    override fun getCellEditor(row: Int, column: Int): TableCellEditor {
        val editor = tree.cellEditor
        return if (isTreeColumn(column) && editor != null) TreeColumnEditor(tree, editor) else super.getCellEditor(row, column)
    }

    /** In the tree column a press left of the node, or the tree's toggle click count, expands or collapses it. */
    override fun processMouseEvent(e: MouseEvent) {
        val row = rowAtPoint(e.point)
        val column = columnAtPoint(e.point)
        if (e.id == MouseEvent.MOUSE_PRESSED && row >= 0 && column >= 0 && isTreeColumn(column)) {
            val r = convertRowIndexToModel(row)
            val x = e.x - getCellRect(row, column, false).x
            val bounds = tree.getRowBounds(r)
            if (bounds != null && (x < bounds.x || e.clickCount == tree.toggleClickCount)) {
                if (tree.isExpanded(r)) tree.collapseRow(r) else tree.expandRow(r)
                if (x < bounds.x) return
            }
        }
        super.processMouseEvent(e)
    }

    override fun processKeyEvent(e: KeyEvent) {
        val right = e.keyCode == KeyEvent.VK_RIGHT
        if (!processCursorKeys && e.id == KeyEvent.KEY_PRESSED && selectedRow >= 0 && (right || e.keyCode == KeyEvent.VK_LEFT)) {
            val r = convertRowIndexToModel(selectedRow)
            if (right) tree.expandRow(r) else tree.collapseRow(r)
            return e.consume()
        }
        super.processKeyEvent(e)
    }
}

/**
 * This class has no methods here, while the platform's DefaultTreeTableExpander also expands and
 * collapses every node of the tree table.
 */
class DefaultTreeTableExpander(val treeTable: TreeTable)
