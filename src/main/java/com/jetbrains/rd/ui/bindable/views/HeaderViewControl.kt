/*
 * Renders a header model as a Swing component and also exposes it as an action and as a tree-grid
 * renderer. The SEPARATOR and DEFAULT styles give a titled separator placed at the top of a grid
 * panel, with its text following the model. The BOLD style gives a control host that rebuilds a
 * bold colored label whenever the text or the icon changes. getAction wraps a call to bind, so the
 * component is created by the wrapper.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.TitledSeparator
import com.jetbrains.ide.model.uiautomation.BeHeader
import com.jetbrains.ide.model.uiautomation.HeaderStyle
import com.jetbrains.rd.ui.ComponentActionWrapper
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.views.listControl.IActionOwner
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.utils.BeComponents
import com.jetbrains.rd.ui.bindable.views.utils.BeControlHost
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.compose
import java.awt.BorderLayout
import javax.swing.JComponent

class HeaderViewControl : ViewBinder<BeHeader>, IRendererOwner<BeHeader>, IActionOwner<BeHeader> {

    override fun getAction(lifetime: Lifetime, viewModel: BeHeader): AnAction {
        // Binding is deferred to the wrapper's lambda and uses the lifetime given here.
        return ComponentActionWrapper { bind(viewModel, lifetime) }
    }
    override fun getRenderer(viewModel: BeHeader): ITreeGridRenderer<BeHeader> {
        // The view model is not used; a new renderer closure is built on each call.
        return HeaderViewControlGetRendererClosure()
    }

    override fun bind(viewModel: BeHeader, lifetime: Lifetime): JComponent {
        when (viewModel.headerStyle) {
            HeaderStyle.SEPARATOR, HeaderStyle.DEFAULT -> {
                // The separator starts with the current text, and the advise below keeps it
                // updated.
                val result = TitledSeparator(viewModel.text.value)
                viewModel.text.advise(lifetime) {
                    result.text = it
                }
                // Placed at NORTH so the separator stays at the top of the grid panel instead of
                // filling it.
                val panel = BeComponents.getNewGridInstance()
                panel.add(result, BorderLayout.NORTH)
                return panel
            }
            HeaderStyle.BOLD -> {
                val host = BeControlHost()
                // Combining text and icon into one pair lets a change to either one rebuild the
                // label once.
                val composed = viewModel.text.compose(viewModel.icon) { text, icon -> text to icon }
                host.bind(lifetime, composed) {
                    val (text, icon) = it
                    SimpleColoredComponent().apply {
                        // A null model icon leaves the label without an icon.
                        this.icon = icon?.fromModel()
                        append(text, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                    }
                }
                return host
            }

        }
    }
}
