// Plain stand-in for the host platform's JBTable.
package com.intellij.ui.table

import com.intellij.util.ui.StatusText
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.table.JTableHeader

/** A JTable with an empty text, a visible row count for its viewport, and a busy flag. */
open class JBTable : JTable() {
    private var visibleRows = -1
    val visibleRowCount get() = visibleRows
    private var paintBusy = false
    val emptyText: StatusText = object : StatusText(this@JBTable) {
        override fun isStatusVisible() = rowCount == 0
    }

    fun setVisibleRowCount(count: Int) {
        visibleRows = count
        revalidate()
    }

    /**
     * The busy flag is stored but never painted, unlike the platform's busy indicator.
     */
    fun setPaintBusy(busy: Boolean) {
        paintBusy = busy
        repaint()
    }

    override fun getPreferredScrollableViewportSize(): Dimension =
        if (visibleRows > 0) Dimension(preferredSize.width, visibleRows * rowHeight) else super.getPreferredScrollableViewportSize()

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        emptyText.paint(this, g)
    }

    open class JBTableHeader(table: JTable) : JTableHeader(table.columnModel)
}
