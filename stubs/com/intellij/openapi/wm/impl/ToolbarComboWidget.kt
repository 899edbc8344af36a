// Plain stand-in for the host platform's ToolbarComboWidget.
package com.intellij.openapi.wm.impl

import java.awt.FlowLayout
import java.awt.event.*
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

/** Left icons, text, right icons and an arrow when expandable; a click on the arrow, or with no press listeners, expands it. */
abstract class ToolbarComboWidget : JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)) {
    val pressListeners = mutableListOf<ActionListener>()
    private var text: String? = null
    private var leftIcons = listOf<Icon>()
    private var rightIcons = listOf<Icon>()
    private var expandable = false
    private val arrow = JLabel("\u25BE")

    init {
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) =
                if (expandable && (pressListeners.isEmpty() || e.x >= arrow.x)) doExpand(e)
                else pressListeners.toList().forEach { it.actionPerformed(ActionEvent(e.source, ActionEvent.ACTION_PERFORMED, null)) }
        })
    }

    abstract fun doExpand(e: InputEvent?)

    fun setText(text: String?) { this.text = text; rebuild() }
    fun setLeftIcons(icons: List<Icon>) { leftIcons = icons; rebuild() }
    fun setRightIcons(icons: List<Icon>) { rightIcons = icons; rebuild() }
    fun setExpandable(expandable: Boolean) { this.expandable = expandable; rebuild() }
    fun addPressListener(listener: ActionListener) { pressListeners += listener }

    private fun rebuild() {
        removeAll()
        leftIcons.forEach { add(JLabel(it)) }
        add(JLabel(text))
        rightIcons.forEach { add(JLabel(it)) }
        if (expandable) add(arrow)
        revalidate()
        repaint()
    }
}
