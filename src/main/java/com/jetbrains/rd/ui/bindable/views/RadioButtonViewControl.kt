/*
 * Builds a Swing radio button whose selection is tied in both directions to the boolean `property`
 * of a `BeRadioButton` model. The same control can also serve as a toolbar action and supplies a
 * tree/grid cell renderer. `bind` creates the `JBRadioButton` and pushes model changes into it.
 * User selections go back to the model and are logged as clicks. Descriptions that need HTML
 * wrapping are shown as a separate label panel beside the button; other descriptions are set on
 * the button itself. `getAction` reuses `bind` and then adjusts the horizontal padding.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.ui.components.JBRadioButton
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeEmptyData
import com.jetbrains.ide.model.uiautomation.BeEventType
import com.jetbrains.ide.model.uiautomation.BeRadioButton
import com.jetbrains.rd.ui.ComponentActionWrapper
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.listControl.IActionOwner
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.BeRadioButtonRenderer
import com.jetbrains.rd.ui.bindable.views.utils.BeComponents
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.ui.bindable.views.utils.initFromText
import com.jetbrains.rd.ui.bindable.views.utils.shouldBeWrappedIntoHtml
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent
import javax.swing.JPanel

class RadioButtonViewControl : IUILogOwner<BeRadioButton>, IRendererOwner<BeRadioButton>, IActionOwner<BeRadioButton> {
  override fun getAction(lifetime: Lifetime, viewModel: BeRadioButton): AnAction {
    return bind(viewModel, lifetime).let { component ->
      component.border = component.insets.let { JBEmptyBorder(it.top, 5, it.bottom, 5) }
      ComponentActionWrapper { component }
    }
  }

  override fun getRenderer(viewModel: BeRadioButton): ITreeGridRenderer<BeRadioButton> {
    return BeRadioButtonRenderer()
  }

  override fun bind(viewModel: BeRadioButton, lifetime: Lifetime): JComponent {
    val result = JBRadioButton()
    viewModel.bindDefaultProperties(lifetime, result)

    // The description text's enabled state follows the model's enabled state, so the label greys
    // out along with the button.
    viewModel.enabled.advise(lifetime) {
      viewModel.description.enabled.setValue(it)
    }

    // The initial selection is copied before the item listener below is attached, so this
    // assignment is not written back or logged as a click.
    result.isSelected = viewModel.property.value

    viewModel.property.view(lifetime) { _, selected ->
      result.isSelected = selected
      result.repaint()
    }

    // Item events fire on both select and deselect. A selection writes true to the model and logs
    // a CLICK. A deselection resets `isSelected` from the model, so while the model still holds
    // true the button snaps back to selected. The model going false through the view above is what
    // actually clears it.
    result.addItemListener {
        if (result.isSelected) {
          viewModel.property.set(result.isSelected)
          viewModel.logAction(BeEventType.CLICK, BeEmptyData())
        }
        else {
          result.isSelected = viewModel.property.value
          result.repaint()
        }
      }

    return if (viewModel.description.shouldBeWrappedIntoHtml) {
      initWrapped(result, viewModel.description, lifetime)
    }
    else {
      result.initFromText(lifetime, viewModel.description, false)
    }
  }

  /**
   * Lays the radio button and the description panel side by side. A mouse listener built around
   * the radio button is added to every component that `uiTraverser` visits in the label panel,
   * starting from the panel itself.
   */
  private fun initWrapped(radioButton: JBRadioButton, viewModel: BeAbstractText, lifetime: Lifetime): JComponent {
    val labelPanel = viewModel.getView(lifetime)

    val clickListener = RadioButtonViewControlInitWrappedClickListenerClosure(radioButton)
    UIUtil.uiTraverser(labelPanel).forEach {
      it.addMouseListener(clickListener)
    }
    val newGridInstance: JPanel = BeComponents.getNewGridInstance {
      // Column one is fixed at its minimum width, followed by a 5-pixel gap; column two fills and
      // grows. With "aligny top", the button lines up with the first line of multi-line text.
      it.setColumnConstraints("[min!]5[fill,grow]")
    }

    newGridInstance.add(radioButton, "aligny top")
    newGridInstance.add(labelPanel)
    return newGridInstance
  }
}
