package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import javax.swing.JComponent

/** Two-way binding: [other] takes this value at once, then each side follows the other's changes. */
fun <T> IProperty<T>.bind(lifetime: Lifetime, other: IProperty<T>) {
    // The first call pushes this side's current value into other, so both start equal.
    advise(lifetime) { other.value = it }
    // Only later changes of other are followed, never its current value, so the starting value
    // always comes from this side.
    other.change.advise(lifetime) { value = it }
}

/** Focus requests of the model move the focus to [component]. */
fun BeControl.bindFocus(lifetime: Lifetime, component: JComponent) {
    focus.advise(lifetime) { component.requestFocusInWindow() }
}

inline fun <reified T : BeControl> BeControl.descendantsOfType(): Sequence<T> = descendantsOfType(T::class.java)

/** The extension stored under [name], or null when there is none. */
fun <T : Any> RdBindableBase.getExtended(name: String): T? = getExtension(name)

/**
 * The control becomes the content of a new collapsible panel, which takes the header text and the
 * expanded state; the panel is what should be placed in the view.
 */
fun BeControl.inCollapsiblePanel(title: String, isExpanded: Boolean = true) = BeCollapsiblePanel(this).also {
    it.headerText.set(title)
    it.isExpanded.value = isExpanded
}

/** Marks items being updated, so that the echo of an update on the same item is ignored. */
class UpdateFlagOnItem<T> {
    private val items = HashSet<T>()

    fun ignoreOnReentrancy(item: T, action: () -> Unit) {
        // add returns false while the same item is still being updated, so its nested update is
        // dropped; updates of other items still run.
        if (!items.add(item)) return
        try {
            action()
        } finally {
            items.remove(item)
        }
    }
}
