/*
 * Binds a collapsible panel model to a UI DSL collapsible group whose single row holds the
 * content's view, filling the cell. The header text flows only from the model to the title. The
 * expanded state is synced in both directions, and noReenter on isExpanded stops an update from
 * one side echoing back from the other.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.ide.model.uiautomation.BeChangeOwnerSize
import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.rd.platform.util.noReenter
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

class CollapsiblePanelControl : ViewBinder<BeCollapsiblePanel> {
    override fun bind(viewModel: BeCollapsiblePanel, lifetime: Lifetime): JComponent {
        return panel {
            // Declared lateinit because the listeners below need the row returned by
            // collapsibleGroup.
            lateinit var collapsibleRow: CollapsibleRow
            // The group starts collapsed, and a missing header text becomes an empty title.
            collapsibleRow = collapsibleGroup(viewModel.headerText.valueOrNull ?: "", false) {
                row {
                    cell(getView(viewModel.content, lifetime)).align(Align.FILL)
                }
            }
            // Any owner-size mode other than NONE makes expanding or collapsing repack the window
            // height.
            if (viewModel.changeParentSize != BeChangeOwnerSize.NONE) {
                collapsibleRow.setPackWindowHeight(true)
            }
            // Uses change, so only later text updates reach the title; the initial text was passed
            // above.
            viewModel.headerText.change.advise(lifetime) { collapsibleRow.setTitle(it) }
            viewModel.isExpanded.advise(lifetime) {
                noReenter(viewModel.isExpanded) { collapsibleRow.setExpanded(it) }
            }
            collapsibleRow.addExpandedListener {
                noReenter(viewModel.isExpanded) {
                    viewModel.isExpanded.set(it)
                }
            }
        }
    }
}
