// Plain stand-in for the host platform's BaseStep.
package com.intellij.openapi.ui.popup.util

import com.intellij.openapi.ui.popup.MnemonicNavigationFilter

/** Defaults shared by popup steps. */
abstract class BaseStep<T> {
    open fun canceled() {}
    open fun isSpeedSearchEnabled() = false
    open fun isMnemonicsNavigationEnabled() = false
    open fun getMnemonicNavigationFilter(): MnemonicNavigationFilter<T>? = null
    open fun addListener(listener: ListPopupModelListener) {}

    fun interface ListPopupModelListener {
        fun onModelChanged()
    }
}
