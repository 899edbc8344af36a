/*
 * Makes combo boxes whose item controls follow a list of values and whose selection is tied to a
 * callback, a property or, for editable ones, the typed text. fill listens to add and remove
 * events on a viewable list and applies each at the same index in the combo's items. A plain list
 * is first copied into a new ViewableList so it goes through the same path. The property-bound
 * variants select again after each item change, because indices shift. The editable variant runs
 * its text and selection updates through a BeLocalCookie, so neither side echoes back into the
 * other.
 */
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditableComboBox
import com.jetbrains.rd.ui.bedsl.dsl.util.BeLocalCookie
import com.jetbrains.rd.ui.bedsl.extensions.bind
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

/** Keeps the combo box items in step with [values]; [afterChange] runs after each added or removed item. */
private fun <T, C : BeComboBox> C.fill(lifetime: Lifetime, values: IViewableList<T>, renderer: (T) -> BeControl, afterChange: () -> Unit = {}) =
    apply {
        // Each add renders the new value at the same index, and each remove drops the control at
        // that index, so the combo's items stay aligned with values.
        values.adviseAddRemove(lifetime) { kind, i, value ->
            if (kind == AddRemove.Add) this.values.add(i, renderer(value)) else this.values.removeAt(i)
            // Runs after every single add or remove, not once per batch.
            afterChange()
        }
    }

/**
 * An IViewableList is used as it is, so its later changes show up. Any other list is copied, so
 * later changes to it never reach the combo.
 */
private fun <T> List<T>.viewable() = this as? IViewableList<T> ?: ViewableList(toMutableList())

fun <T> combobox(lifetime: Lifetime, values: List<T>, onSelected: (T) -> Unit, renderer: (T) -> BeControl): BeComboBox =
    BeComboBox().fill(lifetime, values.viewable(), renderer).apply {
        // Only changes of the index call onSelected. An index outside the list, such as -1, finds
        // no value and calls nothing.
        selectedIndex.change.advise(lifetime) { i -> values.getOrNull(i)?.let(onSelected) }
    }

/**
 * Each item is shown as a label of its toString.
 */
fun <T> combobox(lifetime: Lifetime, values: List<T>, onSelected: (T) -> Unit) =
    combobox(lifetime, values, onSelected) { label(it.toString()) }

/** The selection and [property] follow each other; the items follow [values]. */
fun <T> combobox(property: IProperty<T>, lifetime: Lifetime, values: IViewableList<T>, renderer: (T) -> BeControl = { label(it.toString()) }): BeComboBox {
    val combo = BeComboBox()
    // indexOf gives -1 when the property's value is not among the values, which leaves nothing
    // selected.
    fun select() { combo.selectedIndex.value = values.indexOf(property.value) }
    // Selects again after each item change, since adding or removing an item moves the index of
    // the property's value.
    combo.fill(lifetime, values, renderer, ::select)
    // An rd property's advise calls at once with the current value, so the first selection is made
    // here.
    property.advise(lifetime) { select() }
    // An index outside values, such as -1, leaves the property as it is.
    combo.selectedIndex.change.advise(lifetime) { i -> if (i in values.indices) property.value = values[i] }
    return combo
}

fun <T> combobox(property: IProperty<T>, lifetime: Lifetime, values: List<T>, renderer: (T) -> BeControl = { label(it.toString()) }) =
    combobox(property, lifetime, values.viewable(), renderer)

/**
 * The items follow the enum's declaration order.
 */
inline fun <reified T : Enum<T>> comboboxFromEnum(property: IProperty<T>, lifetime: Lifetime, noinline renderer: (T) -> BeControl = { label(it.toString()) }) =
    combobox(property, lifetime, enumValues<T>().toList(), renderer)

/**
 * The text and [property] follow each other. Typed text selects the item that [parse] gives, and picking an item
 * shows its string.
 */
fun <T> editableCombobox(
    property: IProperty<String>,
    lifetime: Lifetime,
    values: IViewableList<T>,
    renderer: (T) -> BeControl = { label(it.toString()) },
    parse: (String) -> T? = { text -> values.firstOrNull { it.toString() == text } }
): BeEditableComboBox {
    // The cookie is shared by both directions below, so an update started by one side is not
    // echoed back by the other.
    val combo = BeEditableComboBox()
    val cookie = BeLocalCookie()
    // Parses the text and looks up the parsed item. A null parse result or a missing item selects
    // -1. With values [1, 2, 3] and the default parse, the text "2" selects index 1.
    fun select() = cookie.Execute { combo.selectedIndex.value = parse(combo.text.value)?.let(values::indexOf) ?: -1 }
    combo.fill(lifetime, values, renderer, ::select)
    // The combo text takes the property's value at once, then each follows the other's changes.
    property.bind(lifetime, combo.text)
    // Each text change, including the initial one, selects the item for the text.
    combo.text.advise(lifetime) { select() }
    // Picking an item writes its toString into the text. The selection that this text change would
    // trigger is skipped, because the cookie is still running.
    combo.selectedIndex.change.advise(lifetime) { i -> cookie.Execute { values.getOrNull(i)?.let { combo.text.value = it.toString() } } }
    return combo
}

/**
 * The default parse looks through the list given here. A plain list is copied for the combo, so
 * its later changes are neither shown nor seen by parse.
 */
fun <T> editableCombobox(
    property: IProperty<String>,
    lifetime: Lifetime,
    values: List<T>,
    renderer: (T) -> BeControl = { label(it.toString()) },
    parse: (String) -> T? = { text -> values.firstOrNull { it.toString() == text } }
) = editableCombobox(property, lifetime, values.viewable(), renderer, parse)

/**
 * The property is internal to this call, so onChange is the only way to follow the text. It gets
 * only changes, not the initial empty text.
 */
fun <T> editableCombobox(lifetime: Lifetime, values: List<T>, onChange: (String) -> Unit) =
    editableCombobox(Property(""), lifetime, values).also { it.text.change.advise(lifetime, onChange) }
