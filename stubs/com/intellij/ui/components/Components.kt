// Plain stand-in for the host platform's com.intellij.ui.components.
package com.intellij.ui.components

import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JViewport

open class JBRadioButton(text: String? = null) : JRadioButton(text)

open class JBScrollPane : JScrollPane()

/**
 * This viewport never reads that client property; the host viewport does.
 */
open class JBViewport : JViewport() {
    companion object {
        /** Client property of a view whose viewport height follows its visible row count. */
        const val FORCE_VISIBLE_ROW_COUNT_KEY = "forceVisibleRowCount"
    }
}
