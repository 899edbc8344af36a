// Plain stand-in for the host platform's HelpTooltip.
package com.intellij.ide

import java.awt.Component
import javax.swing.JComponent

/** Shown as the component's HTML tooltip text. */
class HelpTooltip {
    var title: String? = null
    var description: String? = null

    /**
     * This sets plain Swing tooltip text, whereas the platform's HelpTooltip shows its own popup.
     */
    fun installOn(component: JComponent) {
        component.toolTipText = listOfNotNull(title?.let { "<b>$it</b>" }, description).joinToString("<br>", "<html>", "</html>")
        component.putClientProperty(KEY, this)
    }

    companion object {
        private const val KEY = "HelpTooltip"
        fun dispose(component: Component) {
            val c = component as? JComponent
            if (c?.getClientProperty(KEY) != null) {
                c.putClientProperty(KEY, null)
                c.toolTipText = null
            }
        }
    }
}
