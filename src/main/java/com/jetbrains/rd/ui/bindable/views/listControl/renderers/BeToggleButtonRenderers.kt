/*
 * Draws a toggle button control in a cell, either as a JLabel or as a SimpleColoredComponent. The
 * shared base does the work in reset: it gets a component through instance, which by default
 * defers to getElement, and fills it through the subclass's show. It then sets the enabled state,
 * colors and tooltip. Subclasses supply new components through getNewInstance, and the colored
 * variant caches its rendered components. In editor mode the component also toggles isChecked on
 * mouse release.
 */
package com.jetbrains.rd.ui.bindable.views.listControl.renderers

import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.BeToggleButton
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.utils.BeGridUI
import com.jetbrains.rd.ui.bindable.views.utils.getLabelText
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Color
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.UIManager

/** A toggle button in a cell: its icon and text, on a highlighted background while checked; a click in the editor toggles it. */
abstract class BeToggleButtonRenderer<C : JComponent> : RdMultiRenderer<C, BeToggleButton>() {
  override val isEditable: Boolean get() = true
  override fun containsEditor(model: BeToggleButton): Boolean = true

  /**
   * The cell is repainted when the checked state, the enabled flag or the icon changes.
   */
  override fun addUpdate(element: BeToggleButton, lifetime: Lifetime, update: () -> Unit) {
    element.isChecked.change.advise(lifetime) { update() }
    element.enabled.change.advise(lifetime) { update() }
    element.content.icon.change.advise(lifetime) { update() }
  }

  protected abstract fun C.show(icon: Icon?, text: String)
  protected open fun instance(isEditor: Boolean, model: BeToggleButton): C = getElement(isEditor, model)

  override fun reset(component: JComponent?, value: BeToggleButton, settings: RdCellSettings): C =
    instance(settings.isEditor, value).apply {
      show(value.content.icon.value?.fromModel(), value.content.getLabelText())
      // The button reads as disabled when either the cell or the control is disabled.
      isEnabled = settings.isEnabled && value.enabled.value
      foreground = BeGridUI.getForeground(settings.isSelected, settings.hasFocus)
      with(BeGridUI) { applyBackground(settings, component?.background) }
      // The checked highlight replaces the background only on an unselected row, so the selection
      // color wins; the fixed color is used when the look and feel defines no ToggleButton.select.
      if (value.isChecked.value && !settings.isSelected) background = UIManager.getColor("ToggleButton.select") ?: Color(0xCFDEFC)
      toolTipText = value.tooltip.value
      if (settings.isEditor) addMouseListener(object : MouseAdapter() {
        override fun mouseReleased(e: MouseEvent) {
          // A disabled button is not toggled, but stopEditing is called either way.
          if (isEnabled) value.isChecked.set(!value.isChecked.value)
          component.stopEditing()
        }
      })
    }
}

class BeToggleButtonLabelRenderer : BeToggleButtonRenderer<JLabel>() {
  override fun getNewInstance(isEditor: Boolean, model: BeToggleButton) = JLabel()
  /**
   * A JLabel's icon and text can be overwritten, so a reused label is simply refilled.
   */
  override fun JLabel.show(icon: Icon?, text: String) {
    this.icon = icon
    this.text = text
  }
}

class BeToggleButtonSCCRenderer : BeToggleButtonRenderer<SimpleColoredComponent>() {
  override fun getNewInstance(isEditor: Boolean, model: BeToggleButton) = SimpleColoredComponent()
  // fragments cannot be cleared, so the renderer keeps a component for each icon and text shown
  private val shown = HashMap<Pair<Any?, String>, SimpleColoredComponent>()

  /**
   * Editor components are always new. Rendered ones are cached by icon and label text, so two rows
   * with the same icon and text share one component, and a changed text gets a new one.
   */
  override fun instance(isEditor: Boolean, model: BeToggleButton): SimpleColoredComponent {
    if (isEditor) return getNewInstance(true, model)
    val key = model.content.icon.value to model.content.getLabelText()
    return shown.getOrPut(key) { getNewInstance(false, model) }
  }

  override fun SimpleColoredComponent.show(icon: Icon?, text: String) {
    // A cached component already holds its fragments, so it is filled only on first use.
    if (fragments.isNotEmpty()) return
    this.icon = icon
    append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES)
  }
}
