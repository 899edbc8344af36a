// Plain stand-in for the host platform's IdeFocusManager.
package com.intellij.openapi.wm

import java.awt.Component
import java.awt.KeyboardFocusManager
import javax.swing.JComponent
import javax.swing.SwingUtilities

class IdeFocusManager private constructor() {
    val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

    /** Runs [runnable] on the Swing event thread once the pending events, focus changes among them, are done. */
    fun doWhenFocusSettlesDown(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    fun getFocusTargetFor(component: JComponent): JComponent? = component

    companion object {
        private val instance = IdeFocusManager()
        fun getGlobalInstance() = instance
    }
}
