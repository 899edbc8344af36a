/*
 * Wraps another model's view in the styling carried by a `BeStyleControl`: border, cursor,
 * tooltip, size constraints, margin, background and opacity. Border, cursor and sizes are followed
 * reactively for the whole lifetime. Tooltip, margin, background and opacity are read only once,
 * when `bind` runs. When a margin is present, `processMargin` returns an outer panel, and the
 * background and opacity are then applied to that panel rather than to the inner content.
 * `getAction` hands a lambda that calls `bind` to the action wrapper.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.ide.HelpTooltip
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.BeStyleControl
import com.jetbrains.rd.ide.model.ColorKeyModel
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.colors.toKey
import com.jetbrains.rd.ui.ComponentActionWrapper
import com.jetbrains.rd.ui.bedsl.dsl.fromModel
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.listControl.IActionOwner
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.BeStyleRenderer
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.ui.bindable.views.utils.marginToBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdclient.ui.bindableUi.views.utils.setSizeConstraints
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toCursor
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toSwingBorder
import java.awt.Color
import javax.swing.JComponent

class StyleControlViewControl : ViewBinder<BeStyleControl>, IRendererOwner<BeStyleControl>, IActionOwner<BeStyleControl> {
  override fun getRenderer(viewModel: BeStyleControl): ITreeGridRenderer<BeStyleControl> {
    return BeStyleRenderer()
  }

  override fun bind(viewModel: BeStyleControl, lifetime: Lifetime): JComponent {
    val initialContent  = viewModel.content.getView(lifetime)
    // A null border modifier is ignored, so whatever border was set before stays in place.
    viewModel.border.advise(lifetime) { borderModifier ->
      if (borderModifier == null) {
        return@advise
      }
      initialContent.border = borderModifier.border.toSwingBorder()
      if(borderModifier.border is BeEmptyBorder) {
        if (viewModel.content is BeComboBox) { // an empty border on a combo box also needs the borderless client property
          initialContent.putClientProperty("JComboBox.isBorderless", true)
        }
      }
      // A repaint is needed because a border change alone does not redraw the component.
      initialContent.repaint()
    }
    viewModel.cursor.adviseNotNull(lifetime) {
      initialContent.cursor = it.cursor.toCursor()
    }
    viewModel.bindDefaultProperties(lifetime, initialContent)

    // The custom tooltip is installed only when IDE help tooltips are enabled. Any `HelpTooltip`
    // already on the component is disposed first, so two tooltips are not stacked.
    viewModel.customTooltip.value?.also { tooltip ->
      if (UISettings.isIdeHelpTooltipEnabled()) {
        HelpTooltip.dispose(initialContent)
        tooltip.fromModel().installOn(initialContent)
      }
    }

    // From here on `content` may be the margin panel rather than `initialContent`, so the
    // background and opacity below style the outer component.
    val content = viewModel.processMargin(initialContent, lifetime)
    viewModel.backgroundColor.value?.also { backgroundModifier ->
      val overriddenColor =
        backgroundModifier.overriddenBackgroundColor
          ?.toColor()

      val color: Color = backgroundModifier.color.toColor()
      // Stays null when there is no key or when `toKey` cannot resolve it; in that case the
      // fallback order below skips straight past it.
      val colorFromKey =
        backgroundModifier.backgroundColorKey?.let { model: ColorKeyModel ->
          val colorKey: ColorKey? = model.toKey()
          if (colorKey == null) {
            return@let null
          }

          // Lazy since the returned color may depend on the currently selected editor theme
          JBColor.lazy {
            // If the current scheme defines no color for the key, the modifier's plain `color` is
            // used.
            EditorColorsManager.getInstance().getGlobalScheme().getColor(colorKey) ?: color
          }
        }
      
      content.apply {
        // Precedence is override, then themed key color, then plain color. For example, with no
        // override and a key the scheme resolves, the themed color wins. Any background makes the
        // component opaque.
        background = overriddenColor ?: colorFromKey ?: color
        isOpaque = true
      }
    }
    val opacity = viewModel.opacity.value?.opacity
    if (opacity != null) {
      // Only an opacity of exactly 1f keeps the component opaque; a value such as 0.5f turns off
      // the `isOpaque` set just above. A missing opacity leaves the current state unchanged.
      content.isOpaque = opacity == 1f
    }
    return content
  }

  /**
   * Size bounds are reapplied to the inner content on every change of `sizes`. A margin wraps the
   * content in a transparent simple panel bordered by the margin, and the default properties are
   * bound to that panel as well as to the content.
   */
  private fun BeStyleControl.processMargin(content: JComponent, lifetime: Lifetime): JComponent {
    sizes.view(lifetime) { _, _, bounds ->
      setSizeConstraints(bounds, content)
    }
    margin.value?.margin?.let {
      return JBUI.Panels.simplePanel(content).also { panel ->
        UIUtil.addBorder(panel, it.marginToBorder())
        panel.isOpaque = false
        bindDefaultProperties(lifetime, panel)
      }
    }
    return content
  }

  override fun getAction(lifetime: Lifetime, viewModel: BeStyleControl): AnAction {
    return ComponentActionWrapper {
      bind(viewModel, lifetime)
    }
  }
}
