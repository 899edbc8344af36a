// Plain host stand-in: action system.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.TextWithMnemonic
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.KeyStroke

data class Presentation(
    var text: String? = null,
    var description: String? = null,
    var icon: Icon? = null,
    var isEnabled: Boolean = true,
    var displayedMnemonicIndex: Int = -1,
) {
    fun setTextWithMnemonic(supplier: () -> TextWithMnemonic?) {
        val t = supplier() ?: return
        text = t.text
        displayedMnemonicIndex = t.mnemonicIndex
    }
}

class AnActionEvent(val presentation: Presentation, val place: String = "", val inputEvent: InputEvent? = null)

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
    val templatePresentation = Presentation(text, description, icon)

    abstract fun actionPerformed(e: AnActionEvent)
    open fun update(e: AnActionEvent) {}

    /** Binds the keyboard shortcuts to [component] until [parentDisposable] is disposed. */
    fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?, parentDisposable: Disposable? = null) {
        val c = component ?: return
        val key = Any()
        val strokes = shortcutSet.shortcuts.filterIsInstance<KeyboardShortcut>().map { it.firstKeyStroke }
        val inputMap = c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        strokes.forEach { inputMap.put(it, key) }
        c.actionMap.put(key, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) = ActionUtil.invokeAction(this@AnAction, c, "keyboard", null, null)
        })
        if (parentDisposable != null) Disposer.register(parentDisposable) {
            strokes.forEach(inputMap::remove)
            c.actionMap.remove(key)
        }
    }
}

open class DefaultActionGroup(vararg actions: AnAction) : AnAction() {
    var isPopup = false
    private val children = actions.toList()
    fun getChildren(e: AnActionEvent?) = children.toTypedArray()
    override fun actionPerformed(e: AnActionEvent) {}
}

abstract class Shortcut

data class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke? = null) : Shortcut()

interface ShortcutSet {
    val shortcuts: Array<out Shortcut>
}

class CustomShortcutSet(vararg override val shortcuts: Shortcut) : ShortcutSet {
    constructor(vararg keyStrokes: KeyStroke) : this(*keyStrokes.map { KeyboardShortcut(it) }.toTypedArray())
}

object CommonShortcuts {
    @JvmField val ENTER = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
    @JvmField val ESCAPE = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
    /**
     * These are fixed to Ctrl+C and Ctrl+F, while the platform takes copy and find from the active
     * keymap.
     */
    fun getCopy() = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK))
    fun getFind() = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK))
}

class DataKey<T : Any>(val name: String)

interface DataSink {
    operator fun <T : Any> set(key: DataKey<T>, data: T?)
}

interface UiDataProvider {
    fun uiDataSnapshot(sink: DataSink)
}

object LangDataKeys {
    @JvmField val NO_NEW_ACTION = DataKey<Boolean>("noNewAction")
}

object PlatformDataKeys {
    @JvmField val TREE_EXPANDER = DataKey<Any>("treeExpander")
}
