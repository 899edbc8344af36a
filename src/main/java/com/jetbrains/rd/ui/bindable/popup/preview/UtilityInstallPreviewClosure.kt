package com.jetbrains.rd.ui.bindable.popup.preview

import com.intellij.codeInsight.intention.impl.preview.PreviewHandler
import com.intellij.openapi.ui.popup.JBPopupListener

/** Keeps the popup's preview handler while the popup is open and lets it go when the popup closes. */
class UtilityInstallPreviewClosure(handler: PreviewHandler<*>) : JBPopupListener {
  var handler: PreviewHandler<*>? = handler
    private set

  override fun onClosed() {
    // Dropping the reference on close means this listener no longer holds the handler after the
    // popup is gone.
    handler = null
  }
}
