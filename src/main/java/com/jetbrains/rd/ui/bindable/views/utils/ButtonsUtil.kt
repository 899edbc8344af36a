/*
 * Maps predefined button behaviors from the UI model to IDE icons, shortcuts and tooltips, and
 * connects model buttons to Swing actions and AnAction presentations. The behavior lookups feed
 * the presentation helpers: tryGetPredefinedIcon and tryGetTooltip prefer behavior values over
 * model values, and updateActionEvent and update copy the current model state onto a presentation
 * or Action. prepareActionWithUpdate subscribes to model properties so that each change reruns an
 * update. Subscriptions and shortcut registrations are bound to the lifetime passed in.
 * addMouseListener reports hover state to the model and, on click, sends the clicked component's
 * screen bounds before firing the click signal.
 */
package com.jetbrains.rd.ui.bindable.views.utils

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.text.TextWithMnemonic
import com.intellij.ui.CommonActionsPanel
import com.intellij.ui.UIBundle
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeAbstractButton
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BePredefinedBehaviorButton
import com.jetbrains.ide.model.uiautomation.screenPositionModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toModel

import java.awt.Component
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.Action
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JRootPane
import javax.swing.KeyStroke

/**
 * A shortcut is registered only for buttons with a predefined behavior that maps to a shortcut,
 * and only when an action is given. The disposable is nested in the lifetime, so the registration
 * is removed when the lifetime ends.
 */
fun BeButton.tryAddCustomShortCut(action: AnAction?, rootPane: JRootPane?, container: JComponent, lifetime: Lifetime) {
  if (this !is BePredefinedBehaviorButton) return
  val shortcutSet = predefinedBehavior.getCustomShortCut() ?: return
  // TABLE_ADD inside a dialog root pane registers on the root pane, which widens the shortcut's
  // scope to the whole dialog. Every other case registers on the container.
  val holder = if (rootPane != null && predefinedBehavior == BeCommonBehavior.TABLE_ADD && UIUtil.isDialogRootPane(rootPane)) {
    rootPane
  }
  else {
    container
  }
  action?.registerCustomShortcutSet(shortcutSet, holder, lifetime.createNestedDisposable())
}

/**
 * Dialog buttons, NONE and any behavior not listed return null, so callers keep the model's own
 * icon.
 */
fun BeCommonBehavior.getCustomIcon(): Icon? {
  return when (this) {
    BeCommonBehavior.DIALOG_ACCEPT_BUTTON -> null
    BeCommonBehavior.DIALOG_CANCEL_BUTTON -> null
    BeCommonBehavior.DIALOG_HELP -> null
    BeCommonBehavior.TABLE_ADD -> AllIcons.General.Add
    BeCommonBehavior.TABLE_DELETE -> AllIcons.General.Remove
    BeCommonBehavior.TABLE_EDIT -> AllIcons.Actions.Edit
    BeCommonBehavior.TABLE_DUPLICATE -> AllIcons.Actions.Copy
    BeCommonBehavior.TABLE_MOVE_DOWN -> AllIcons.Actions.MoveDown
    BeCommonBehavior.TABLE_MOVE_UP -> AllIcons.Actions.MoveUp
    BeCommonBehavior.OPEN_FILE_DIALOG -> AllIcons.General.OpenDisk
    BeCommonBehavior.RESET_VALUE -> AllIcons.General.Reset
    BeCommonBehavior.GEAR -> AllIcons.General.GearPlain
    BeCommonBehavior.NONE -> null
    BeCommonBehavior.INFO -> AllIcons.General.Information
    BeCommonBehavior.QUESTION -> AllIcons.General.ContextHelp
    BeCommonBehavior.SEARCH -> AllIcons.Actions.Search
    else -> null
  }
}

/**
 * Behaviors not listed return null. tryAddCustomShortCut then registers nothing, and
 * getCustomTooltip adds no shortcut suffix.
 */
fun BeCommonBehavior.getCustomShortCut(): ShortcutSet? {
  return when (this) {
    BeCommonBehavior.DIALOG_ACCEPT_BUTTON -> CommonShortcuts.ENTER
    BeCommonBehavior.DIALOG_CANCEL_BUTTON -> CommonShortcuts.ESCAPE
    BeCommonBehavior.TABLE_ADD -> CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.ADD)
    BeCommonBehavior.TABLE_DELETE -> CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.REMOVE)
    BeCommonBehavior.TABLE_EDIT -> CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.EDIT)
    BeCommonBehavior.TABLE_MOVE_UP -> CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.UP)
    BeCommonBehavior.TABLE_MOVE_DOWN -> CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.DOWN)
    BeCommonBehavior.TABLE_DUPLICATE -> CommonShortcuts.getCopy()
    BeCommonBehavior.SEARCH -> CommonShortcuts.getFind()
    // '\n'.code is 10, the Enter key code, so this shortcut is Shift+Enter.
    BeCommonBehavior.OPEN_FILE_DIALOG -> CustomShortcutSet(KeyStroke.getKeyStroke('\n'.code, java.awt.event.InputEvent.SHIFT_DOWN_MASK))
    BeCommonBehavior.DOWN -> PredefinedBehaviorCommonShortcuts.DOWN
    BeCommonBehavior.UP -> PredefinedBehaviorCommonShortcuts.UP
    else -> null
  }
}

/**
 * The shortcut suffix is computed for every behavior, but only OPEN_FILE_DIALOG yields a tooltip:
 * the localized browse text followed by " (" plus the shortcut text plus ")". All other behaviors
 * return null.
 */
fun BeCommonBehavior.getCustomTooltip(): String? {
  val shortCutText = this.getCustomShortCut()?.let {
    " (${KeymapUtil.getShortcutsText(it.shortcuts)})"
  } ?: ""
  return when (this) {
    BeCommonBehavior.OPEN_FILE_DIALOG -> UIBundle.message("component.with.browse.button.browse.button.tooltip.text") + shortCutText
    else -> null
  }
}

/**
 * Any change to the icon, text, either tooltip or the enabled flag calls update, for as long as
 * the lifetime lasts.
 */
fun BeAbstractButton.prepareActionWithUpdate(lifetime: Lifetime, update: () -> Unit) {
  content.icon.advise(lifetime) { update() }
  tooltip.advise(lifetime) { update() }
  content.onTextChanged(lifetime) { _, _ -> update() }
  content.tooltip.advise(lifetime) { update() }
  enabled.advise(lifetime) { update() }
}

/**
 * Only the icon, text and enabled flag are watched here, because update(action) copies only the
 * enabled flag and the name.
 */
fun BeAbstractButton.prepareActionWithUpdate(lifetime: Lifetime, action: Action) {
  content.icon.advise(lifetime) { update(action) }
  content.onTextChanged(lifetime) { _, _ -> update(action) }
  enabled.advise(lifetime) { update(action) }
}

/**
 * The behavior icon replaces the model icon only when it is non-null. Otherwise the model icon is
 * kept, and that may be null.
 */
fun BeAbstractButton.tryGetPredefinedIcon(): Icon? {
  var icon = content.icon.value?.fromModel()

  if (this is BePredefinedBehaviorButton) {
    val customIcon = predefinedBehavior.getCustomIcon()
    if (customIcon != null) {
      icon = customIcon
    }
  }
  return icon
}

fun BeAbstractButton.tryGetTooltip(): String? {
  // The content tooltip wins over the button tooltip. Empty strings count as absent, so a ""
  // content tooltip falls through to the button tooltip.
  val mainTooltip = content.tooltip.value?.ifEmpty { null } ?: (tooltip.value?.ifEmpty { null })
  return if (this is BePredefinedBehaviorButton) {
    // A behavior tooltip takes precedence over both model tooltips.
    predefinedBehavior.getCustomTooltip()?: mainTooltip
  }
  else {
    mainTooltip
  }
}

fun BeAbstractButton.updateActionEvent(e: AnActionEvent) {
  e.presentation.icon = tryGetPredefinedIcon()
  e.presentation.description = buttonActionText
  // The displayed text is built from the description set just above. For example, shortcutIndex 0
  // on "Add" makes "A" the mnemonic.
  e.presentation.setTextWithMnemonic {
    val mnemonic = TextWithMnemonic.fromPlainText(e.presentation.description)
    val shortcutIndex = content.shortcutIndex.value
    // A negative index means no mnemonic, and the plain text is used as is.
    if (shortcutIndex >= 0) {
      mnemonic.withMnemonicIndex(shortcutIndex)
    }
    else {
      mnemonic
    }
  }
  e.presentation.isEnabled = enabled.value
}

fun BeAbstractButton.update(action: Action) {
  action.isEnabled = enabled.value
  action.putValue(Action.NAME, content.getLabelText())
}

val BeAbstractButton.buttonActionText: String
  get() {
    // The fallback order is simple text, then the button tooltip, then the content tooltip. Empty
    // or null values fall through at each step, giving "" if all are absent.
    return content.getSimpleText().ifEmpty { tooltip.value ?: "" }.ifEmpty { content.tooltip.value ?: "" }
  }

fun BeButton.addMouseListener(button: JComponent) {
  val clientBounds = screenPositionModel.clientBounds
  button.addMouseListener(object : MouseAdapter() {
    override fun mouseEntered(e: MouseEvent) {
      isMouseOver.set(true)
    }

    override fun mouseExited(e: MouseEvent) {
      isMouseOver.set(false)
    }

    override fun mouseClicked(e: MouseEvent?) {
      // The bounds come from the source component's screen location and size. A null event or a
      // source that is not a Component yields null bounds.
      val rectangle = (e?.source as? Component)?.let {component -> Rectangle(  component.locationOnScreen,   component.size ) }
      // The bounds are set before the click fires, so handlers of the click signal see this
      // click's position.
      clientBounds.set(rectangle?.toModel())
      action.click.fire()
    }

    override fun mousePressed(e: MouseEvent?) {
    }
  })
}
