/*
 * Small listener and action objects for views: an interface that logs user actions at debug level,
 * a header cell renderer, and actions and a mouse listener linking IDE actions and clicks to
 * toggle, push and radio buttons. Both actions take their presentation from the model through
 * updateActionEvent, so they follow the button's model state.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEventType
import com.jetbrains.ide.model.uiautomation.BeHeader
import com.jetbrains.ide.model.uiautomation.BeToggleButton
import com.jetbrains.ide.model.uiautomation.HeaderStyle
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.utils.BeGridUI
import com.jetbrains.rd.ui.bindable.views.utils.updateActionEvent
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.JComponent

/** A binder whose views report user actions to the UI log. */
interface IUILogOwner<T : BeControl> : ViewBinder<T> {
  /**
   * Logs the event type, the control's class name, its control id and only the class name of data,
   * not its content, e.g. String data shows as "String".
   */
  fun BeControl.logAction(eventType: BeEventType, data: Any) {
    uiLog.debug("$eventType on ${javaClass.simpleName} '${controlId.value}': ${data.javaClass.simpleName}")
  }
}

/**
 * One logger for all owners, named after IUILogOwner; debug lines appear only when debug logging
 * is on for it.
 */
private val uiLog = Logger.getInstance(IUILogOwner::class.java)

/** Paints a header in a tree/table cell: its icon and text, bold for [HeaderStyle.BOLD]. */
class HeaderViewControlGetRendererClosure : ITreeGridRenderer<BeHeader> {
  override fun addUpdate(element: BeHeader, lifetime: Lifetime, update: () -> Unit) {
    // Text and icon changes repaint the header cell.
    element.text.change.advise(lifetime) { update() }
    element.icon.change.advise(lifetime) { update() }
  }

  override fun reset(component: JComponent?, value: BeHeader, settings: RdCellSettings): JComponent =
    SimpleColoredComponent().apply {
      icon = value.icon.value?.fromModel()
      // Bold only for the BOLD style; every other style is regular.
      append(value.text.value, if (value.headerStyle == HeaderStyle.BOLD) SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES else SimpleTextAttributes.REGULAR_ATTRIBUTES)
      // Only the foreground follows selection; no background is set here.
      foreground = BeGridUI.getForeground(settings.isSelected, settings.hasFocus)
    }
}

/** Flips the toggle button's checked state; its presentation follows the button model. */
class ToggleButtonViewControlGetActionClosure(private val viewModel: BeToggleButton) : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // A disabled toggle ignores the action; otherwise the checked state flips.
    if (viewModel.enabled.value) viewModel.isChecked.set(!viewModel.isChecked.value)
  }

  override fun update(e: AnActionEvent) = viewModel.updateActionEvent(e)
}

/** Clicks the bound button on its behaviour's shortcut; its presentation follows the button model. */
class ButtonViewControlShortcutActionClosure(private val viewModel: BeButton, private val button: AbstractButton) : AnAction() {
  /**
   * doClick sends the shortcut through the button's own action listeners, the same path as a
   * keyboard press.
   */
  override fun actionPerformed(e: AnActionEvent) = button.doClick()

  override fun update(e: AnActionEvent) = viewModel.updateActionEvent(e)
}

/** A click on the radio button's label selects the button. */
class RadioButtonViewControlInitWrappedClickListenerClosure(private val button: AbstractButton) : MouseAdapter() {
  override fun mouseClicked(e: MouseEvent) {
    // A disabled button ignores clicks on its label.
    if (!button.isEnabled) return
    button.isSelected = true
    // Selects the button and gives it focus, as a click on the button itself would.
    button.requestFocusInWindow()
  }
}
