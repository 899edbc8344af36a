/*
 * Draws a styled control by delegating to the renderer of its content, looked up on each call, and
 * then adjusting the returned component. Listeners and the editor check also pass through to the
 * content's renderer.
 */
package com.jetbrains.rd.ui.bindable.views.listControl.renderers

import com.jetbrains.ide.model.uiautomation.BeStyleControl
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.ui.bindable.getRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/** Renders the styled content with its own renderer, then applies the style's background, opacity and tooltip. */
class BeStyleRenderer : ITreeGridRenderer<BeStyleControl> {
  /**
   * May be null, and then the content has no editor, gets no update subscriptions of its own, and
   * renderControl draws its texts.
   */
  private fun inner(model: BeStyleControl) = getRenderer(model.content)

  override val isEditable: Boolean get() = true
  override fun containsEditor(model: BeStyleControl): Boolean =
    inner(model)?.let { it.isEditable && it.containsEditor(model.content) } ?: false

  override fun addUpdate(element: BeStyleControl, lifetime: Lifetime, update: () -> Unit) {
    inner(element)?.addUpdate(element.content, lifetime, update)
    element.backgroundColor.change.advise(lifetime) { update() }
    element.opacity.change.advise(lifetime) { update() }
  }

  override fun reset(component: JComponent?, value: BeStyleControl, settings: RdCellSettings): JComponent =
    renderControl(component, value.content, settings).apply {
      // A selected cell keeps the selection background; an overriddenBackgroundColor wins over the
      // base color.
      value.backgroundColor.value?.takeUnless { settings.isSelected }?.let {
        background = (it.overriddenBackgroundColor ?: it.color).toColor()
        isOpaque = true
      }
      // Only an opacity of exactly 1 keeps the component opaque; any other value makes it
      // transparent, even after the background above was set.
      value.opacity.value?.let { isOpaque = it.opacity == 1f }
      value.tooltip.value?.let { toolTipText = it }
    }
}
