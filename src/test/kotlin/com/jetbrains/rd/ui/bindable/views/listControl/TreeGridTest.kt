/*
 * Turns BeTreeGrid models into Swing views and checks that structure, text, selection, expansion,
 * editing, filtering and column sizing stay in step with the model. In these tests a one-column
 * grid comes out as a BeTree and wider grids as a BeTreeTable. Helpers build lines whose
 * non-control cells become labels, hang them under a fake root, and read the visible rows back as
 * indented text. Whole trees can then be compared as string lists before and after a change.
 */
package com.jetbrains.rd.ui.bindable.views.listControl

import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.ide.model.uiautomation.BeChangeOwnerSize.*
import com.jetbrains.ide.model.uiautomation.BeSizingType.*
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.DefaultKeyboardFocusManager
import java.awt.KeyboardFocusManager
import javax.swing.*
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener

class TreeGridTest {
    /**
     * Every line starts expanded, so rows() lists all descendants unless a test collapses one.
     */
    private fun line(vararg cells: Any, kids: List<BeTreeGridLine> = emptyList()) =
        BeTreeGridLine(cells.map { it as? BeControl ?: BeLabel("$it") }).apply { isExpanded.value = true; kids.forEach(children::add) }

    /**
     * All column names are blank, and editing starts automatically with five visible rows.
     */
    private fun grid(vararg sizes: BeUnitSize, lines: List<BeTreeGridLine>) =
        BeTreeGrid(line(kids = lines), BeTreeConfiguration(sizes.map { BeColumnDefinition("", it) }, autoStartEditing = true, visibleRowsCount = 5))

    /**
     * The view's first child is a scroll pane whose viewport holds the tree or table; the
     * unchecked cast to T trusts the caller's choice.
     */
    private fun <T> viewOf(grid: BeTreeGrid) = getView(grid, Lifetime.Eternal).let { it to (it.getComponent(0) as JScrollPane).viewport.view as T }

    /**
     * Indents by pathCount - 2 spaces: a top-level line's path holds the fake root and itself, so
     * 0 spaces, while the path root, a, a2, a2x gives 2 spaces.
     */
    private fun rows(tree: JTree) = (0 until tree.rowCount).map { r ->
        val path = tree.getPathForRow(r)
        " ".repeat(path.pathCount - 2) + (lineOf(path.lastPathComponent)!!.columnElements[0] as BeLabel).text.value
    }

    private val fill = BeUnitSize(Fill)
    private fun tree(vararg lines: BeTreeGridLine) = grid(fill, lines = lines.toList()).let { it to viewOf<BeTree>(it).second }

    @Test
    fun `a one-column grid shows as a tree`() {
        val a = line("a", kids = listOf(line("a1"), line("a2", kids = listOf(line("a2x")))))
        val (grid, tree) = tree(a, line("b"))
        assertEquals(listOf("a", " a1", " a2", "  a2x", "b"), rows(tree))
        // Children added or removed after binding show up at once in the rows.
        grid.fakeRoot.children.add(line("c"))
        a.children.removeAt(0)
        assertEquals(listOf("a", " a2", "  a2x", "b", "c"), rows(tree))
        var changed = 0
        tree.model.addTreeModelListener(object : TreeModelListener {
            override fun treeNodesChanged(e: TreeModelEvent) { changed++ }
            override fun treeNodesInserted(e: TreeModelEvent) {}
            override fun treeNodesRemoved(e: TreeModelEvent) {}
            override fun treeStructureChanged(e: TreeModelEvent) {}
        })
        (a.columnElements[0] as BeLabel).text.value = "A"
        // Changing one label's text fires exactly one nodesChanged, and the renderer shows the new
        // text.
        assertEquals(1, changed)
        val cell = tree.cellRenderer.getTreeCellRendererComponent(tree, tree.getPathForRow(0).lastPathComponent, false, true, false, 0, false)
        assertEquals("A", (cell as JLabel).text)
    }

    @Test
    fun `a tree table starts editing a row selected while focus is in its window`() {
        val a = line("a", BeCheckbox(BeLabel("x")))
        val b = line("b", BeCheckbox(BeLabel("y")))
        val (view, table) = viewOf<BeTreeTable>(grid(fill, fill, lines = listOf(line("p", "q", kids = listOf(a)), b)))
        assertEquals(listOf("p", " a", "b"), rows(table.tree))
        assertNull(table.tableHeader) // every column name is blank
        var owner: Component? = JButton()
        // Replaces the focus manager so the test decides the focus owner; at first that owner is a
        // button outside the view.
        KeyboardFocusManager.setCurrentKeyboardFocusManager(object : DefaultKeyboardFocusManager() { override fun getFocusOwner() = owner })
        try {
            // Selecting while focus is elsewhere must not start editing; the three empty
            // invokeAndWait calls let queued work run first.
            b.isSelected.value = true
            repeat(3) { SwingUtilities.invokeAndWait {} }
            assertFalse(table.isEditing)
            owner = view
            a.isSelected.value = true
            repeat(3) { SwingUtilities.invokeAndWait {} }
            // With focus in the view, selecting a, the second row under p, starts editing row 1 at
            // column 1, where its checkbox is.
            assertEquals(listOf(1, 1), listOf(table.editingRow, table.editingColumn))
        } finally {
            // Restores the default focus manager so later tests are not affected.
            KeyboardFocusManager.setCurrentKeyboardFocusManager(null)
        }
    }

    @Test
    fun `adjustCells fits, fills by multipliers, grows rows and sizes the viewport`() = SwingUtilities.invokeAndWait {
        val sizes = arrayOf(BeUnitSize(Fit), BeUnitSize(Fit), BeUnitSize(Fill, 1), BeUnitSize(Fill, 2), BeUnitSize(Fill, 1))
        val (view, t) = viewOf<BeTreeTable>(grid(*sizes, lines = List(3) { line("r$it", "fit text", "f", "f", "f") }))
        val pane = view.getComponent(0) as JScrollPane
        // Preferred width of each Fit cell in row 0 plus the intercell spacing, which the Fit
        // columns are expected to get exactly.
        val fits = (0..1).map { t.prepareRenderer(t.getCellRenderer(0, it), 0, it).preferredSize.width + t.intercellSpacing.width }
        t.rowHeight = 40
        // Passes 99 pixels beyond the Fit widths for the Fill columns to share.
        BeTreeGridSizeAdjuster.adjustCells(pane, t, fits.sum() + 99, 0, 5, NONE)
        // 99 over 1,2,1: 25 and 50 rounded, the last takes what is left
        assertEquals(fits + listOf(25, 50, 24), (0..4).map { t.columnModel.getColumn(it).width })
        // In NONE mode the row height is left at 40, and the viewport is 5 visible rows × 40 = 200
        // high.
        assertEquals(40, t.rowHeight)
        assertEquals(200, pane.viewport.preferredSize.height)
        t.rowHeight = 1
        // HEIGHT mode grows the rows from 1; the viewport then measures the three lines at the new
        // height.
        BeTreeGridSizeAdjuster.adjustCells(pane, t, 300, 0, 5, HEIGHT)
        val h = t.rowHeight
        assertTrue(h > 1)
        assertEquals(3 * h, pane.viewport.preferredSize.height)
        // A visible-row count of -1 leaves the viewport height as it was.
        BeTreeGridSizeAdjuster.adjustCells(pane, t, 300, 0, -1, NONE)
        assertEquals(3 * h, pane.viewport.preferredSize.height)
    }

    @Test
    fun `selection and expansion flow both ways`() {
        val a = line("a", kids = listOf(line("a1")))
        val b = line("b")
        val (_, tree) = tree(a, b)
        // Selection goes from model to tree and back from tree to model.
        b.isSelected.value = true
        assertEquals(listOf("b"), tree.selectionPaths!!.map { (lineOf(it.lastPathComponent)!!.columnElements[0] as BeLabel).text.value })
        tree.setSelectionRow(0)
        assertEquals(listOf(true, false), listOf(a.isSelected.value, b.isSelected.value))
        // Collapsing in the model hides a1, and expanding in the tree sets the model flag.
        a.isExpanded.value = false
        assertEquals(listOf("a", "b"), rows(tree))
        tree.expandRow(0)
        assertTrue(a.isExpanded.value)
    }

    @Test
    fun `a multi grid keeps every line the model or a click selects, in a sorted table too`() {
        val (a, b, c) = List(3) { line("$it", "x") }
        val column = BeColumnDefinition("", fill, isSortable = true)
        val grid = BeTreeGrid(line(kids = listOf(a, b, c)), BeTreeConfiguration(listOf(column, column), BeTreeSelection.Multi))
        val table = viewOf<BeTreeTable>(grid).second
        grid.viewToModelMap.value = listOf(2, 1, 0)
        a.isSelected.value = true
        assertEquals(2, table.selectedRow)
        b.isSelected.value = true
        table.setRowSelectionInterval(0, 0) // a click on c's check box
        // With Multi selection, b and c stay selected after a is cleared.
        a.isSelected.value = false
        assertEquals(listOf(false, true, true), listOf(a, b, c).map { it.isSelected.value })
    }

    @Test
    fun `clearing the filter shows the expansion the model holds`() = SwingUtilities.invokeAndWait {
        val a = line("a", kids = listOf(line("a1")))
        // The filter field is always shown, as the view's second child.
        val config = BeTreeConfiguration(listOf(BeColumnDefinition("", fill))).apply { speedSearch.set(BeSpeedSearch.ENABLED_FILTER_ALWAYS_VISIBLE) }
        val (view, tree) = viewOf<BeTree>(BeTreeGrid(line(kids = listOf(a, line("b"))), config))
        val field = view.getComponent(1) as JTextField
        // While the filter hides a, a2 is added; clearing the filter must still show a expanded
        // with both children.
        field.text = "b"
        assertEquals(listOf("b"), rows(tree))
        a.children.add(line("a2"))
        field.text = ""
        assertEquals(listOf("a", " a1", " a2", "b"), rows(tree))
    }

    @Test
    fun `a removed line takes its subtree and its bindings along`() {
        val a = line("a", kids = listOf(line("a1")))
        val (grid, tree) = tree(a, line("b"))
        // After removal, changes to a reach neither the rows nor the selection.
        grid.fakeRoot.children.remove(a)
        assertEquals(listOf("b"), rows(tree))
        a.children.add(line("a2"))
        a.isSelected.value = true
        assertEquals(listOf("b"), rows(tree))
        assertTrue(tree.isSelectionEmpty)
    }
}
