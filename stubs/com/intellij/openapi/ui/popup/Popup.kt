// Plain stand-in for the host platform's com.intellij.openapi.ui.popup.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.ui.popup.util.BaseStep
import java.awt.Color
import java.awt.Component
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Vector
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JScrollPane

interface JBPopupListener {
    fun beforeShown() {}
    fun onClosed() {}
}

interface ListPopup {
    fun addListener(listener: JBPopupListener)
    fun showInFocusCenter()
    fun cancel()
}

class JBPopupFactory {
    fun <T> createListPopup(step: ListPopupStep<T>): ListPopup = SwingListPopup(step)

    companion object {
        fun getInstance() = JBPopupFactory()
    }
}

/**
 * A plain Swing list popup: an undecorated dialog listing the step's values. A click or Enter
 * chooses the selected value; Escape, or closing without a choice, cancels the step.
 */
private class SwingListPopup<T>(private val step: ListPopupStep<T>) : ListPopup {
    private val listeners = ArrayList<JBPopupListener>()
    private val list = JList<T>()
    private val dialog = JDialog().apply { isUndecorated = true; add(JScrollPane(list)) }

    init {
        list.cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component {
                @Suppress("UNCHECKED_CAST") val item = value as T
                super.getListCellRendererComponent(list, step.getTextFor(item), index, selected, focused)
                icon = step.getIconFor(item)
                step.getSeparatorAbove(item)?.let { border = BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY), it.text) }
                return this
            }
        }
        list.setListData(Vector(step.getValues()))
        list.selectedIndex = step.getDefaultOptionIndex()
        step.addListener {
            val selected = list.selectedIndex
            list.setListData(Vector(step.getValues()))
            list.selectedIndex = selected
            dialog.pack()
        }
        list.addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = choose() })
        list.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    KeyEvent.VK_ENTER -> choose()
                    KeyEvent.VK_ESCAPE -> cancel()
                }
            }
        })
    }

    override fun addListener(listener: JBPopupListener) { listeners += listener }

    /**
     * The dialog is centred on the screen, not in the focused window as the platform centres it.
     */
    override fun showInFocusCenter() {
        listeners.forEach { it.beforeShown() }
        dialog.pack()
        dialog.setLocationRelativeTo(null)
        dialog.isVisible = true
        list.requestFocusInWindow()
    }

    override fun cancel() {
        if (!dialog.isVisible) return
        close()
        step.canceled()
    }

    /**
     * Any selected value is chosen, even one for which isSelectable is false, which the platform's
     * list popup would skip; getTitle is never shown.
     */
    private fun choose() {
        step.onChosen(list.selectedValue ?: return)
        close()
    }

    private fun close() {
        dialog.dispose()
        listeners.forEach { it.onClosed() }
    }
}

/** A separator drawn above a list item, with an optional title. */
class ListSeparator(val text: String? = null)

interface MnemonicNavigationFilter<T> {
    fun getMnemonicString(value: T): String?
}

/** The items of a list popup: their text, icon, separators and selectability. */
interface ListPopupStep<T> {
    fun getTitle(): String?
    fun getDefaultOptionIndex(): Int
    fun getSeparatorAbove(value: T): ListSeparator?
    fun getIconFor(value: T): Icon?
    fun getTextFor(value: T): String
    fun isSelectable(value: T): Boolean
    fun getValues(): List<T>
    fun onChosen(value: T)
    fun canceled()
    fun addListener(listener: BaseStep.ListPopupModelListener)
}
