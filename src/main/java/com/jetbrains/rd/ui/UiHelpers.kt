/*
 * Small Swing and action helpers: an action that supplies its own component, a message bundle
 * loaded on first use, and listener registrations tied to a lifetime. Each add* helper attaches
 * its listener at once and removes it when the lifetime terminates, so callers need no separate
 * cleanup.
 */
package com.jetbrains.rd.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.awt.event.MouseMotionListener
import java.text.MessageFormat
import java.util.ResourceBundle
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.event.TreeModelListener
import javax.swing.event.TreeSelectionListener
import javax.swing.tree.TreeModel

/** An action shown as the component that [createComponent] builds; it does nothing when performed. */
class ComponentActionWrapper(private val createComponent: () -> JComponent) : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}

  /**
   * Builds a new component on every call; presentation and place are ignored.
   */
  fun createCustomComponent(presentation: Presentation, place: String): JComponent = createComponent()
}

object RdUiBundle {
  /**
   * Loaded on the first message call, so a missing bundle throws MissingResourceException then
   * rather than earlier.
   */
  private val bundle by lazy { ResourceBundle.getBundle("messages.RdUiBundle") }

  /**
   * Parameters fill the {0}, {1} placeholders in order; for example, "Open {0}" with "file" gives
   * "Open file".
   */
  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}

fun Component.addMouseMotionListener(lifetime: Lifetime, listener: MouseMotionListener) {
  addMouseMotionListener(listener)
  lifetime.onTermination { removeMouseMotionListener(listener) }
}

fun TreeModel.addTreeModelListener(lifetime: Lifetime, listener: TreeModelListener) {
  addTreeModelListener(listener)
  lifetime.onTermination { removeTreeModelListener(listener) }
}

fun JTree.addTreeSelectionListener(lifetime: Lifetime, listener: TreeSelectionListener) {
  addTreeSelectionListener(listener)
  lifetime.onTermination { removeTreeSelectionListener(listener) }
}
