// Plain host stand-in: ActionUtil.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.Component
import java.awt.event.InputEvent

object ActionUtil {
    /** Updates the action and performs it when it is enabled, then runs [onDone]. */
    fun invokeAction(action: AnAction, component: Component, place: String, inputEvent: InputEvent?, onDone: Runnable?) {
        val e = AnActionEvent(action.templatePresentation.copy(), place, inputEvent)
        action.update(e)
        if (e.presentation.isEnabled) action.actionPerformed(e)
        onDone?.run()
    }
}
