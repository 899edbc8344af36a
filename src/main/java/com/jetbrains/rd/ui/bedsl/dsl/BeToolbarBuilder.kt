/*
 * Builds toolbar buttons that edit a list shown in a tree grid (add, clone, remove, move up and
 * down), plus buttons for IDE actions. Each table button reads the TreeGridActionData stored on
 * the toolbar under "ToolbarTableActionData"; without it the toolbar is returned unchanged. A
 * click handler clears the selection, changes the collection, selects the affected element and
 * then fires the list's focus signal. Enabled state is held in a Property that selection changes,
 * and sometimes collection changes, recompute through canExecute; it flows into the button for the
 * data's lifetime.
 */
package com.jetbrains.rd.ui.bedsl.dsl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.ide.model.uiautomation.BeAbstractButton
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeToolbar
import com.jetbrains.rd.ui.bedsl.predefinedBehaviorButton
import com.jetbrains.rd.ui.bedsl.dsl.util.CommonBehavior
import com.jetbrains.rd.ui.bedsl.dsl.util.Description
import com.jetbrains.rd.ui.bedsl.extensions.getExtended
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto

/**
 * Every button ends up in leftItems of the wrapped toolbar, and each call returns that same
 * toolbar, so calls can be chained.
 */
class BeToolbarBuilder(val toolbar: BeToolbar) {
    /**
     * Handles ADD, ADD_AFTER_SELECTED and CLONE. getNewElement receives the index of the selected
     * element, or -1 with no selection, and returns the element to insert.
     */
    fun <T> buttonWithAction(action: BeTableAddAction,
                             getNewElement: (Int) -> T,
                             canExecute: (Int) -> Boolean = { true },
                             id: String = "",
                             style: BeButtonStyle = BeButtonStyle.ICON,
                             customTooltip: String = ""
    ): BeToolbar {
        val data = this.toolbar.getExtended<TreeGridActionData<T>>("ToolbarTableActionData") ?: return this.toolbar
        // Only CLONE also watches collection changes, so it turns off when the list becomes empty.
        val disableWhenEmpty = action == BeTableAddAction.CLONE
        val enabledProperty = Property(true)
        val onClick = initOnClick(data, action, getNewElement)
        initActions(data, canExecute, disableWhenEmpty, enabledProperty)
        return addItem(getButton(action, id, style, customTooltip, data, onClick, enabledProperty))
    }

    fun addItem(control: BeControl): BeToolbar {
        return this.toolbar.apply { leftItems.add(control) }
    }

    /**
     * Handles REMOVE, MOVE_UP and MOVE_DOWN. onExecute is called with the selected index before
     * the collection is changed, and these buttons always watch collection changes.
     */
    fun <T> buttonWithAction(action: BeTableAction,
                             onExecute: (Int) -> Unit = {},
                             canExecute: (Int) -> Boolean = { true },
                             id: String = "",
                             style: BeButtonStyle = BeButtonStyle.ICON,
                             customTooltip: String = ""
    ): BeToolbar {
        val data = this.toolbar.getExtended<TreeGridActionData<T>>("ToolbarTableActionData") ?: return this.toolbar
        val enabledProperty = Property(true)
        val onClick = initOnClick(data, action, onExecute)
        val button = getButton(action, id, style, customTooltip, data, onClick, enabledProperty)
        initActions(data, canExecute, true, enabledProperty)
        return addItem(button)
    }

    // Tooltip falls back to the Description annotation of the enum constant
    private inline fun <T, reified E : Enum<E>> getButton(action: Enum<E>,
                                                          id: String,
                                                          style: BeButtonStyle,
                                                          customTooltip: String,
                                                          data: TreeGridActionData<T>,
                                                          noinline onClick: () -> Unit = {},
                                                          enabledProperty: Property<Boolean>
    ): BeAbstractButton {
        // Reflection finds the enum constant as a public static field of its class, which is why E
        // must be reified.
        val annotationDescription = E::class.java.getField(action.name).annotations
            .filterIsInstance<Description>().firstOrNull()?.description ?: "Any"
        val tooltipText = if (customTooltip.isEmpty()) annotationDescription else customTooltip
        val text = labelWithShortcut(tooltipText)
        val button = predefinedBehaviorButton(text, data.lifetime, shortcut(action), style, id, onClick)
        // Only icon-style buttons get the label's text as their tooltip.
        if (style == BeButtonStyle.ICON) {
            button.tooltip.value = text.getText()
        }
        enabledProperty.flowInto(data.lifetime, button.enabled)
        return button
    }

    private fun <T> initActions(data: TreeGridActionData<T>,
                                canExecute: (Int) -> Boolean = { true },
                                disableWhenEmpty: Boolean,
                                enabledProperty: Property<Boolean>) {
        // A null selection is skipped and leaves the previous enabled value. Because every handler
        // clears and then resets the selection, this runs again after each click.
        data.selectedElement.view(data.lifetime) { _, it ->
            if (it != null) {
                val index = data.collection.indexOf(it)
                enabledProperty.value = canExecute(index)
            }
        }

        if (disableWhenEmpty) {
            data.collection.change.advise(data.lifetime) {
                val count = data.collection.size
                // With no selection, indexOf usually yields -1 and canExecute receives -1. An
                // empty collection disables the button whatever canExecute says.
                val selected = data.collection.indexOf(data.selectedElement.value)
                enabledProperty.value = count > 0 && canExecute(selected)
            }
        }
    }

    private fun <T> onCreate(data: TreeGridActionData<T>, getNewElement: (Int) -> T, afterSelected: Boolean = false) {
        val selected = data.selectedElement.value
        // Clearing the selection first means setting it again afterwards is always a change, even
        // when the same element is reselected, as in onMove.
        data.selectedElement.value = null
        val index = data.collection.indexOf(selected)
        // If getNewElement returns null, nothing is added and the selection stays cleared.
        val newElement = getNewElement(index) ?: return
        // Add after selected puts the element right after the selected one; otherwise, or with no
        // selection, it goes at the end.
        if (afterSelected && index >= 0) data.collection.add(index + 1, newElement) else data.collection.add(newElement)
        data.selectedElement.value = newElement
    }

    private fun <T> onCopy(data: TreeGridActionData<T>, getNewElement: (Int) -> T) {
        val selected = data.selectedElement.value
        data.selectedElement.value = null
        val index = data.collection.indexOf(selected)
        // Cloning needs a selected element. Without one the click only leaves the selection
        // cleared.
        if (index < 0) return
        val newElement = getNewElement(index) ?: return
        data.collection.add(index + 1, newElement)
        data.selectedElement.value = newElement
    }

    private fun <T> onMove(data: TreeGridActionData<T>, movePosition: Int, onExecute: (Int) -> Unit = {}) {
        val selected = data.selectedElement.value ?: return
        data.selectedElement.value = null
        val index = data.collection.indexOf(selected)
        // With rows [a, b, c], MOVE_UP on a gives -1 and MOVE_DOWN on c gives 3, which equals
        // size. Both are rejected, and the selection stays null.
        if (index + movePosition >= 0 && index + movePosition < data.collection.size) {
            onExecute(index)
            // The element is removed before it is reinserted. Moving b down in [a, b, c] removes
            // it to give [a, c], then inserts it at 2 to give [a, c, b].
            data.collection.remove(selected)
            data.collection.add(index + movePosition, selected)
            data.selectedElement.value = selected
        }
    }

    private fun <T> onRemove(data: TreeGridActionData<T>, onExecute: (Int) -> Unit = {}) {
        val selected = data.selectedElement.value
        data.selectedElement.value = null
        val index = data.collection.indexOf(selected)
        if (index < 0) return
        onExecute(index)
        data.collection.remove(selected)
        // Selection moves to the element that slid into the removed slot, or to the new last
        // element. Removing c from [a, b, c] selects b, and removing a selects b as well.
        data.selectedElement.value = if (data.collection.size > index) {
            data.collection[index]
        } else {
            data.collection.lastOrNull()
        }
    }

    private fun <T> initOnClick(data: TreeGridActionData<T>,
                                action: BeTableAddAction,
                                getNewElement: (Int) -> T): () -> Unit {
        // An enum value matched by neither branch keeps this empty handler, but the click still
        // fires focus.
        var onClick: () -> Unit = {}
        if (action == BeTableAddAction.ADD || action == BeTableAddAction.ADD_AFTER_SELECTED) {
            onClick = { onCreate(data, getNewElement, action == BeTableAddAction.ADD_AFTER_SELECTED) }
        }
        if (action == BeTableAddAction.CLONE) {
            onClick = { onCopy(data, getNewElement) }
        }

        return {
            onClick()
            data.list.focus.fire(Unit)
        }
    }

    private fun <T> initOnClick(data: TreeGridActionData<T>,
                                action: BeTableAction,
                                onExecute: (Int) -> Unit): () -> Unit {
        var onClick: () -> Unit = {}
        if (action == BeTableAction.REMOVE) {
            onClick = { onRemove(data, onExecute) }
        }
        if (action == BeTableAction.MOVE_UP || action == BeTableAction.MOVE_DOWN) {
            // -1 moves the element toward the start of the collection.
            val movePosition = if (action == BeTableAction.MOVE_UP) -1 else 1
            onClick = { onMove(data, movePosition, onExecute) }
        }

        return {
            onClick()
            data.list.focus.fire(Unit)
        }
    }

    // Reads the CommonBehavior annotation of the enum constant
    private inline fun <reified E : Enum<E>> shortcut(action: Enum<E>): BeCommonBehavior {
        return E::class.java.getField(action.name).annotations
            .filterIsInstance<CommonBehavior>().firstOrNull()?.behavior ?: BeCommonBehavior.NONE
    }

    /** A group that is not a popup stands inline: each of its actions gets its own button. */
    fun actionButton(action: AnAction, lifetime: Lifetime): BeToolbar {
        // A non-popup group gets no button of its own. Through recursion, nested inline groups are
        // flattened into buttons for their leaf actions.
        if (action is DefaultActionGroup && !action.isPopup) {
            action.getChildren(null).forEach { actionButton(it, lifetime) }
            return toolbar
        }
        // The fully qualified name calls the top-level actionButton function rather than recursing
        // into this method.
        val button = com.jetbrains.rd.ui.bedsl.actionButton(action, lifetime)
        return this.addItem(button)
    }
}
