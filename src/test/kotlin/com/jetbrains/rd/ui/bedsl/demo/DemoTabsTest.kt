/*
 * Drives the demo tabs through their Swing views on the EDT and checks that model properties and
 * view state stay in step. It covers linked combo boxes, labels toggled by checkboxes, and a
 * tree-grid tab with tables, a toolbar with an inline group and a popup group, and a tree that
 * keeps changing until its lifetime ends. Component indices follow the pre-order walk of tree(),
 * so tab content order decides which combo or label each assertion means.
 */
package com.jetbrains.rd.ui.bedsl.demo

import com.jetbrains.ide.model.uiautomation.BeHeader
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.InvocationEvent
import javax.swing.*

/** Each demo tab as DemoMain shows it: content(lifetime), then getView. */
class DemoTabsTest {
    private val model = DemoUITestModel()
    // Terminating this definition is what stops the changing tree in the tree grid test.
    private val life = LifetimeDefinition()

    private fun Component.tree(): List<Component> = listOf(this) + (this as? Container)?.components.orEmpty().flatMap { it.tree() }
    private inline fun <reified T> Component.all() = tree().filterIsInstance<T>()
    // Runs the block on the EDT and rethrows its result on the caller. This way an assertion
    // failing inside the block fails the test instead of being lost on the EDT.
    private fun <T> edt(f: () -> T): T {
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(f) }
        return r!!.getOrThrow()
    }

    // Reads each item as the combo's renderer draws it into a throwaway JList, taking the first
    // JLabel's text, so displayed text is compared rather than item objects.
    @Suppress("UNCHECKED_CAST")
    private fun JComboBox<*>.items() = (this as JComboBox<Any>).let { c ->
        (0 until itemCount).map { c.renderer.getListCellRendererComponent(JList(), getItemAt(it), it, false, false).all<JLabel>()[0].text }
    }

    // Only the editor field's text changes. The test relies on the bound labels and selection
    // following that text.
    private fun JComboBox<*>.type(text: String) {
        (editor.editorComponent as JTextField).text = text
    }

    @Test
    fun `combo tab`() = edt {
        val view = getView(DemoComboTab(model).content(life.lifetime), life.lifetime)
        val c = view.all<JComboBox<*>>()
        val l = view.all<JLabel>()
        // c[0] and c[1] drive the same label l[0], so the later selection decides its text.
        c[0].selectedIndex = 1
        assertEquals("two", l[0].text)
        c[1].selectedIndex = 2
        assertEquals("3", l[0].text)
        c[2].selectedIndex = 2
        assertEquals(listOf("three", "three"), listOf(model.stringProperty.value, l[1].text))
        // Setting the int property moves both c[3] and c[6] to index 1.
        model.intProperty.value = 2
        assertEquals(listOf(1, 1), listOf(c[3].selectedIndex, c[6].selectedIndex))
        assertEquals(listOf("First", "Second", "Third"), c[4].items())
        assertEquals(1, c[4].selectedIndex)
        c[4].selectedIndex = 0
        assertEquals(DemoEnum.First, model.enumProperty.value)

        // "Check" fills c[5] and c[6] with items and sets the string and int properties, which the
        // three combos then show as index 1.
        view.all<JButton>().single { it.text == "Check" }.doClick()
        assertEquals(listOf("one", "two", "three"), c[5].items())
        assertEquals(listOf("1 number", "2 number", "3 number"), c[6].items())
        assertEquals(listOf(1, 1, 1), listOf(c[5].selectedIndex, c[6].selectedIndex, c[2].selectedIndex))
        assertEquals("two" to 2, model.stringProperty.value to model.intProperty.value)

        // Text matching an item selects it at index 2, while free text such as "xyz" still reaches
        // its label.
        c[7].type("three")
        c[8].type("xyz")
        assertEquals(listOf("three", "xyz"), listOf(l[2].text, l[3].text))
        assertEquals(2, c[7].selectedIndex)
    }

    @Test
    fun `labels tab`() = edt {
        val content = DemoLabelsTab(model).content(life.lifetime)
        val view = getView(content, life.lifetime)
        assertEquals(listOf("Error", "Warning", "Success", "Info", "Default", "Ide Background"), view.all<JLabel>().take(6).map { it.text })
        assertEquals(2, content.descendantsOfType<BeHeader>().count())
        val box = view.all<JCheckBox>().associateBy { it.text }
        val transparent = box.getValue("Is Transparent")
        val opaque = box.getValue("Is opaque")
        // The last five labels are the ones the checkboxes act on.
        fun labels() = view.all<JLabel>().takeLast(5)
        val first = labels()
        assertTrue(first.all { it.isEnabled })

        box.getValue("Enabled").doClick()
        // Toggling "Enabled" replaces the labels with new disabled components, so none of the
        // earlier ones remain.
        assertTrue(labels().none { it.isEnabled || it in first })

        transparent.doClick()
        // Transparent and opaque exclude each other: checking one disables the other checkbox.
        assertEquals(listOf(true, true, false, false), listOf(transparent.isSelected, transparent.isEnabled, opaque.isSelected, opaque.isEnabled))
        // Opacity is checked two levels up, on the labels' grandparents.
        assertTrue(labels().none { it.parent.parent.isOpaque })
        transparent.doClick()
        opaque.doClick()
        assertEquals(listOf(false, false, true, true), listOf(transparent.isSelected, transparent.isEnabled, opaque.isSelected, opaque.isEnabled))
        assertTrue(labels().all { it.parent.parent.isOpaque })
    }

    /** The inline group's buttons, then the popup group's menu, opened from an event whose source stands in for a showing button. */
    private fun toolbarGroups(buttons: List<JButton>) {
        val selection = model.getSingleSelectionTableElement()
        // Buttons 2 and 3 are the inline group's "Select first" and "Clear selection", and button
        // 4 opens the popup group.
        edt { buttons[3].doClick() }
        assertNull(selection.value)
        edt { buttons[2].doClick() }
        assertEquals("First", selection.value?.name)
        val anchor = object : JButton() { override fun getLocationOnScreen() = Point(0, 0) }
        fun popup(): List<JMenuItem> {
            // The click is posted as an event whose source is the anchor, not run directly. The
            // edt call that follows queues behind it, so the menu is open when its path is read.
            Toolkit.getDefaultToolkit().systemEventQueue.postEvent(InvocationEvent(anchor) { buttons[4].doClick() })
            return edt { (MenuSelectionManager.defaultManager().selectedPath.single() as JPopupMenu).components.map { it as JMenuItem } }
        }
        val opened = popup()
        edt { opened[1].doClick() }
        assertNull(selection.value)
        val items = popup()
        // With nothing selected, "Clear selection" is disabled and "Select first" is enabled.
        assertEquals(listOf("Select first" to true, "Clear selection" to false), items.map { it.text to it.isEnabled })
        edt { items[0].doClick() }
        assertEquals("First", selection.value?.name)
    }

    // Joins a line's label texts and appends its children recursively, giving a string that
    // changes whenever any text in the subtree changes.
    private fun BeTreeGridLine.texts(): String =
        columnElements.filterIsInstance<BeLabel>().joinToString { it.text.value } + children.map { it.texts() }

    @Test
    fun `tree grid tab`() {
        // Content and views are built on the EDT and returned so later steps can use them outside
        // it.
        val (content, tabs) = edt {
            val content = DemoTreeGridTab(model).content(life.lifetime)
            val tabs = getView(content, life.lifetime) as JTabbedPane
            assertEquals(listOf("Table 1", "Table 2", "Table 3", "Table with toolbar 1", "Tree 1", "Tree 2", "Span grid", "Tree that changes a lot"),
                (0 until tabs.tabCount).map(tabs::getTitleAt))
            // every node starts expanded
            assertEquals(listOf(5, 9, 9, 30), tabs.all<JTree>().map { it.rowCount })
            // The three tables show five rows each.
            assertEquals(listOf(5, 5, 5), tabs.all<JTable>().map { it.rowCount })
            content to tabs
        }
        edt {
            // Tab 3 is the table with a toolbar. Its first two buttons are identified by tooltip
            // and the next three by text.
            val bar = tabs.getComponentAt(3)
            val buttons = bar.all<JButton>()
            assertEquals(listOf("Add", "Remove"), buttons.take(2).map { it.toolTipText })
            assertEquals(listOf("Select first", "Clear selection", "MyGroupFromBackend 2"), buttons.slice(2..4).map { it.text })
            val table = bar.all<JTable>().single()
            val elements = model.getViewableSingleSelectionTableElements()
            buttons[0].doClick()
            // Add appends "T1" to the model, and the table grows to six rows.
            assertEquals(listOf("T1", 6), listOf(elements.last().name, table.rowCount))
            table.setRowSelectionInterval(1, 1)
            // Removing the selected row 1 drops "Second" from the model and from the table.
            buttons[1].doClick()
            assertEquals(listOf("First", "Third", "Fourth", "Fifth", "T1"), elements.map { it.name })
            assertEquals(5, table.rowCount)
        }
        toolbarGroups(tabs.getComponentAt(3).all<JButton>())

        // The last tree grid in pre-order is the one checked for ongoing changes.
        val lot = content.descendantsOfType<BeTreeGrid>().last()
        fun snapshot() = edt { lot.fakeRoot.texts() }
        val before = snapshot()
        Thread.sleep(500)
        assertNotEquals(before, snapshot())
        // The growing content shows as more than 30 rows in the last JTree.
        assertTrue(edt { tabs.all<JTree>().last().rowCount } > 30)
        // After the lifetime ends, two snapshots taken 500 ms apart must match.
        life.terminate()
        val after = snapshot()
        Thread.sleep(500)
        assertEquals(after, snapshot())
    }
}
