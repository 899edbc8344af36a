// Plain stand-in for the host platform's com.intellij.openapi.ui.popup.
package com.intellij.openapi.ui.popup

import javax.swing.Icon

interface JBPopupListener {
    fun beforeShown() {}
    fun onClosed() {}
}

interface ListPopup {
    fun addListener(listener: JBPopupListener)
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
}
