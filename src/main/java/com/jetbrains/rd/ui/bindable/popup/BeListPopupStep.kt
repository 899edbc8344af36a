/*
 * Shows a backend popup's step as an IDE list popup. BeListPopupStep gives the step's items as the
 * list. Choosing one marks it selected and sets the popup's result to OK. showListPopup shows the
 * popup at the focus center and cancels it when the lifetime ends.
 */
package com.jetbrains.rd.ui.bindable.popup

import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeListPopupLine
import com.jetbrains.rd.ide.model.StepPopupContent
import com.jetbrains.rd.ide.model.WizardPopupContent
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * The popup is kept so that a choice can set its result.
 */
internal class BeListPopupStep(lifetime: Lifetime, stepContent: StepPopupContent, private val popup: BeAbstractPopup) : PopupLineStep<BeListPopupLine>(lifetime, stepContent, popup) {
  override fun getValues(): List<BeListPopupLine> = stepContent.items

  /**
   * The item is marked selected before the result is set, so anything reacting to the result
   * already sees the chosen line.
   */
  override fun onChosen(value: BeListPopupLine) {
    wasChosen = true
    value.isSelected.set(true)
    popup.result.set(DialogResult.OK)
  }
}

/** Shows the step of [popup], whose content is a [WizardPopupContent], as a list popup that closes when [lifetime] ends. */
fun showListPopup(lifetime: Lifetime, popup: BeAbstractPopup): ListPopup {
  // The popup's content has to be a WizardPopupContent; any other content makes the cast throw
  // ClassCastException.
  val listPopup = JBPopupFactory.getInstance().createListPopup(BeListPopupStep(lifetime, (popup.content as WizardPopupContent).step, popup))
  listPopup.showInFocusCenter()
  // Ending the lifetime cancels the popup even if it is still open.
  lifetime.onTermination { listPopup.cancel() }
  return listPopup
}
