/*
 * Builds an `IconToggleButton` whose icon and text follow the model's content and whose checked
 * state is linked both ways to `isChecked`. The renderer is chosen from `useLabelRenderer` at the
 * moment it is requested. The action is a closure object created from the view model.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.ide.model.uiautomation.BeToggleButton
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.views.customControls.IconToggleButton
import com.jetbrains.rd.ui.bindable.views.listControl.IActionOwner
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.BeToggleButtonLabelRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.BeToggleButtonSCCRenderer
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.ui.bindable.views.utils.onTextChanged
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.bind
import com.jetbrains.rd.util.reactive.map
import javax.swing.JComponent

class ToggleButtonViewControl : ViewBinder<BeToggleButton>, IRendererOwner<BeToggleButton>, IActionOwner<BeToggleButton> {
  override fun getAction(lifetime: Lifetime, viewModel: BeToggleButton): AnAction {
    return ToggleButtonViewControlGetActionClosure(viewModel)
  }

  override fun getRenderer(viewModel: BeToggleButton): ITreeGridRenderer<BeToggleButton> {
    // `useLabelRenderer` is read once here, so later changes to it do not swap a renderer that has
    // already been created.
    return if (viewModel.useLabelRenderer.value) BeToggleButtonLabelRenderer() else BeToggleButtonSCCRenderer()
  }

  override fun bind(viewModel: BeToggleButton, lifetime: Lifetime): JComponent {
    return IconToggleButton().also { button ->
      viewModel.bindDefaultProperties(lifetime, button)

      viewModel.content.run {
        // Model icons are mapped to Swing icons as they change; a null model icon clears the
        // button's icon.
        icon.map { it?.fromModel() }.advise(lifetime) { icon ->
          button.icon = icon
        }
        onTextChanged(lifetime) { _, text ->
          button.text = text
        }
      }

      // The first lambda copies each model value into the button's `isChecked`. The second
      // subscribes to the button's `isChecked` for this lifetime and passes each toggle to
      // `change`, which sends it back to the model.
      viewModel.isChecked.bind(lifetime, {
        button.isChecked.setValue(it)
      }, { change ->
        button.isChecked.advise(lifetime) {
          change(it)
        }
      })
    }
  }
}
