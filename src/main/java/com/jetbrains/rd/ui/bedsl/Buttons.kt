/*
 * Builds button models for the UI DSL and connects their click signal to Kotlin handlers under a
 * lifetime. button and predefinedBehaviorButton share onClick, which sets the id and style and
 * advises the click; link and actionButton are built on button. actionButton adapts a platform
 * AnAction: each click runs a fresh update pass and performs the action only if it is enabled, or,
 * for a popup group, shows a Swing menu of the group's children.
 */
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BePredefinedBehaviorButton
import com.jetbrains.rd.ui.bedsl.dsl.beInit
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.labelWithShortcut
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.awt.EventQueue
import javax.swing.JPopupMenu

/**
 * The handler is advised on the lifetime, so it stops running once that lifetime ends; apply
 * returns the same button.
 */
private fun <T : BeButton> T.onClick(lifetime: Lifetime, style: BeButtonStyle, id: String, onClick: () -> Unit) = apply {
    beInit(id)
    this.style.value = style
    action.click.advise(lifetime) { onClick() }
}

fun button(text: String, lifetime: Lifetime, style: BeButtonStyle = BeButtonStyle.DEFAULT, id: String = "", onClick: () -> Unit) =
    BeButton(labelWithShortcut(text)).onClick(lifetime, style, id, onClick)

fun predefinedBehaviorButton(
    text: BeAbstractText,
    lifetime: Lifetime,
    behavior: BeCommonBehavior,
    style: BeButtonStyle = BeButtonStyle.DEFAULT,
    id: String = "",
    onClick: () -> Unit
) = BePredefinedBehaviorButton(text, behavior).onClick(lifetime, style, id, onClick)

/** A link-styled button, with plain [prefix] and [suffix] text around it when they are not empty. */
fun link(text: String, lifetime: Lifetime, prefix: String = "", suffix: String = "", onClick: () -> Unit): BeControl {
    val link = button(text, lifetime, BeButtonStyle.LINK, onClick = onClick)
    // With no extra text the bare button is returned; for example, prefix "See " with an empty
    // suffix gives a two-column grid of a label and then the link.
    if (prefix.isEmpty() && suffix.isEmpty()) return link
    return horizontalGrid {
        if (prefix.isNotEmpty()) column { label(prefix) }
        column { link }
        if (suffix.isNotEmpty()) column { label(suffix) }
    }
}

/** A button showing the action's text that updates and performs the action on click; a popup group's button lists its actions. */
fun actionButton(action: AnAction, lifetime: Lifetime): BeButton {
    val presentation = action.templatePresentation
    // A null template text becomes an empty label.
    return button(presentation.text ?: "", lifetime) {
        if (action is DefaultActionGroup && action.isPopup) action.showPopup() else action.perform()
    }.also { it.tooltip.value = presentation.description }
}

/**
 * Update runs on a copy of the template presentation, so its changes land on the copy; the place
 * is always "BeToolbar".
 */
private fun AnAction.updated() = AnActionEvent(templatePresentation.copy(), "BeToolbar").also(::update)

private fun AnAction.perform() {
    val e = updated()
    if (e.presentation.isEnabled) actionPerformed(e)
}

/** A popup menu below the clicked button (the current event's source) with the group's actions; a disabled action shows disabled. */
private fun DefaultActionGroup.showPopup() {
    // Without a current AWT event, or when its source is not a Component, the method returns and
    // no menu appears.
    val invoker = EventQueue.getCurrentEvent()?.source as? Component ?: return
    JPopupMenu().apply {
        // Each item's enabled state comes from its own update pass, and choosing the item calls
        // perform, which checks enabled again before running.
        getChildren(null).forEach { child ->
            add(child.templatePresentation.text).apply { isEnabled = child.updated().presentation.isEnabled; addActionListener { child.perform() } }
        }
    }.show(invoker, 0, invoker.height)
}
