// Plain stand-in for the host platform's UI DSL: a small builder of vertical panels of rows.
package com.intellij.ui.dsl.builder

import net.miginfocom.swing.MigLayout
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.*
import javax.swing.border.EmptyBorder

private fun column() = JPanel(MigLayout("insets 0, wrap 1, fill, hidemode 3", "[grow, fill]"))

enum class Align { FILL }

class Cell<T : JComponent> internal constructor(val component: T, private val row: JPanel) {
    fun align(align: Align) = apply { (row.layout as MigLayout).setComponentConstraints(component, "grow, push") }
}

class Row internal constructor() {
    internal val component = JPanel(MigLayout("insets 0, fill, hidemode 3"))
    fun <T : JComponent> cell(component: T) = Cell(component, this.component).also { this.component.add(component) }
}

open class Panel internal constructor(internal val component: JPanel) {
    fun row(init: Row.() -> Unit) = Row().also { it.init(); component.add(it.component, "grow") }

    /** A clickable title that shows or hides the content built by [init]; starts collapsed. */
    fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit) =
        CollapsibleRow(title, indent, init).also { component.add(it.component, "grow") }
}

fun panel(init: Panel.() -> Unit): JPanel = Panel(column()).apply(init).component

class CollapsibleRow internal constructor(private var title: String, indent: Boolean, init: Panel.() -> Unit) {
    private val header = JLabel()
    private val content = Panel(column()).apply(init).component
    internal val component = column()
    private var expanded = false
    private var packWindowHeight = false
    private val listeners = mutableListOf<(Boolean) -> Unit>()

    init {
        if (indent) content.border = EmptyBorder(0, 20, 0, 0)
        component.add(header, "growx, aligny top")
        component.add(content, "grow, push")
        header.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        header.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = setExpanded(!expanded)
        })
        update()
    }

    fun setTitle(title: String) { this.title = title; update() }
    /** Whether expanding or collapsing resizes the window to its preferred height. */
    fun setPackWindowHeight(pack: Boolean) { packWindowHeight = pack }
    fun addExpandedListener(listener: (Boolean) -> Unit) { listeners += listener }

    fun setExpanded(expanded: Boolean) {
        if (this.expanded == expanded) return
        this.expanded = expanded
        update()
        listeners.toList().forEach { it(expanded) }
        if (packWindowHeight) SwingUtilities.getWindowAncestor(component)?.let { it.validate(); it.setSize(it.width, it.preferredSize.height) }
    }

    private fun update() {
        // The state shows as a text triangle before the title here, while the platform's
        // collapsible group draws an arrow icon.
        header.text = (if (expanded) "\u25BE " else "\u25B8 ") + title
        content.isVisible = expanded
        component.revalidate()
        component.repaint()
    }
}
