/*
 * Shows a BeRadioButton model as a Swing JRadioButton in a grid cell and edits it there. reset
 * fills the button from the model's enabled, description, property and tooltip values and the cell
 * settings. addUpdate subscribes to changes of property and enabled so the cell can be redrawn.
 */
package com.jetbrains.rd.ui.bindable.views.listControl.renderers

import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeRadioButton
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.utils.BeGridUI
import com.jetbrains.rd.ui.bindable.views.utils.getLabelText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault

import javax.swing.JComponent
import javax.swing.JRadioButton
import javax.swing.SwingConstants

class BeRadioButtonRenderer : RdMultiRenderer<JRadioButton, BeRadioButton>() {
    override val isEditable: Boolean get() = true
    override fun containsEditor(model: BeRadioButton): Boolean = true
    /**
     * Each change of the selection or the enabled flag calls update, for as long as lifetime
     * lasts.
     */
    override fun addUpdate(element: BeRadioButton, lifetime: Lifetime, update: () -> Unit) {
        element.property.change.advise(lifetime) { update() }
        element.enabled.change.advise(lifetime) { update() }
    }

    override fun getNewInstance(isEditor: Boolean, model: BeRadioButton): JRadioButton =
        JRadioButton().apply {
            border = JBUI.Borders.empty()
        }

    override fun reset(component: JComponent?, value: BeRadioButton, settings: RdCellSettings): JRadioButton =
        getElement(settings.isEditor, value).apply {
            // The button is enabled only when both the cell and the model allow it.
            isEnabled = settings.isEnabled && value.enabled.value
            text = value.description.getLabelText()
            isSelected = value.property.value
            isRequestFocusEnabled = false
            // With no label text the button is centered in the cell; otherwise it sits at the
            // left.
            horizontalAlignment = if (text.isEmpty()) SwingConstants.CENTER else SwingConstants.LEFT
            verticalAlignment = SwingConstants.CENTER
            alignmentY = 0.5F
            foreground = BeGridUI.getForeground(settings.isSelected, settings.hasFocus)
            with(BeGridUI) { applyBackground(settings, component?.background) }
            toolTipText = value.tooltip.value
            // Only a visible editor writes clicks back: the new selection goes into the model's
            // property, then editing stops.
            if (settings.isEditor && value.visible.valueOrDefault(ControlVisibility.Visible) == ControlVisibility.Visible) {
                addItemListener {
                    value.property.set(isSelected)
                    component.stopEditing()
                }
            }
        }
}
