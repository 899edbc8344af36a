/*
 * Swing toolbar combo widget that mirrors a backend view model while the lifetime lasts. Text,
 * both icon lists and expandability are pushed from the model into the widget, and user input is
 * sent back as signals. The number of press listeners follows listenersCount, and each listener
 * fires doListener with its own index. Expanding fires doAction with the widget's bounds on
 * screen.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.wm.impl.ToolbarComboWidget
import com.jetbrains.ide.model.uiautomation.BeToolbarComboWidget
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toModel
import java.awt.Rectangle
import java.awt.event.InputEvent

class BackendToolbarComboWidget(lifetime: Lifetime, private val viewModel: BeToolbarComboWidget) : ToolbarComboWidget() {
    init {
        viewModel.text.advise(lifetime) { setText(it) }
        // Any change re-maps the whole icon list; the event value itself is ignored.
        viewModel.leftIcons.advise(lifetime) { _ -> setLeftIcons(viewModel.leftIcons.map { icon -> icon.fromModel()}) }
        viewModel.rightIcons.advise(lifetime) { _ -> setRightIcons(viewModel.rightIcons.map { icon -> icon.fromModel()}) }
        viewModel.isExpandable.advise(lifetime) { setExpandable(it) }

        viewModel.listenersCount.advise(lifetime) {
            val diff = it - pressListeners.size

            // Drop the surplus listeners from the end of the list, so the remaining ones keep
            // indexes 0 until the new count
            if (diff < 0) pressListeners.subList(it, pressListeners.size).clear()
            else if (diff > 0) {
                // The start index is captured before the loop because addPressListener grows the
                // list. For example, with 2 existing listeners and a new count of 5, diff is 3 and
                // the added listeners fire indexes 2, 3 and 4.
                val currLen = pressListeners.size

                for (i in 0 until diff)
                    addPressListener { viewModel.doListener.fire(currLen + i) }
            }
        }
    }

    override fun doExpand(e: InputEvent?) =
        viewModel.doAction.fire(componentScreenBounds)

    /**
     * Recomputed on every access; Swing's getLocationOnScreen needs the component to be showing.
     */
    private val componentScreenBounds: RectangleModel get() =
        Rectangle(getLocationOnScreen(), size).toModel()
}
