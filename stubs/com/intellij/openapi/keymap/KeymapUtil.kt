// Plain host stand-in: KeymapUtil.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object KeymapUtil {
    fun getShortcutsText(shortcuts: Array<out Shortcut>): String =
        shortcuts.filterIsInstance<KeyboardShortcut>().joinToString(", ") {
            listOfNotNull(it.firstKeyStroke, it.secondKeyStroke).joinToString(", ", transform = ::text)
        }

    /**
     * Uses Java's key text joined by "+", not the platform's per-OS shortcut format.
     */
    private fun text(k: KeyStroke): String {
        val mods = KeyEvent.getModifiersExText(k.modifiers)
        val key = KeyEvent.getKeyText(k.keyCode)
        return if (mods.isEmpty()) key else "$mods+$key"
    }
}
