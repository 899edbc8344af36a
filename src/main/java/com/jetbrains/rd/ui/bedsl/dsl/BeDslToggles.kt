/*
 * Builds checkbox and radio button controls and radio groups, and ties their boolean properties to
 * callbacks or to caller-owned properties for a given lifetime. The base checkbox and radiobutton
 * factories create the control, call beInit with the id and enabled flag, and then set the
 * starting value. The string overloads turn text into a label through labelWithShortcut and
 * delegate to the base factories, and the property overloads then bind. The radioGroup overloads
 * put the buttons under a label row in a vertical grid, keep one choice selected through
 * cross-subscriptions, and pass the grid's enabled flag down to the children, all for as long as
 * the given lifetime lasts.
 */
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeRadioButton
import com.jetbrains.rd.ui.bedsl.dsl.util.BeLocalCookie
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.extensions.bind
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

fun toggleButton(
  beControl: BeAbstractText,
  lifetime: Lifetime,
  id: String = "",
  style: BeButtonStyle,
  onClick: (Boolean) -> Unit
) {
  TODO("Not yet implemented")
}

fun checkbox(
  text: BeAbstractText,
  initialValue: Boolean = false,
  enabled: Boolean = true,
  id: String? = ""
): BeCheckbox {
  val cb = BeCheckbox(text)
  cb.beInit(id, enabled = enabled)
  // The starting value is written after beInit, straight onto the control's own property, with no
  // callback attached yet.
  cb.property.value = initialValue
  return cb
}

fun checkbox(
  text: BeAbstractText,
  lifetime: Lifetime,
  initialValue: Boolean = false,
  enabled: Boolean = true,
  id: String? = "",
  onCheck: (Boolean) -> Unit
): BeCheckbox = checkbox(text, initialValue, enabled, id).withAction(lifetime, onCheck)

fun checkbox(
  text: String,
  lifetime: Lifetime,
  initial: Boolean = false,
  enabled: Boolean = true,
  id: String? = "",
  onCheck: (Boolean) -> Unit
): BeCheckbox {
  val checkbox = checkbox(text, initial, enabled, id)
  return checkbox.withAction(lifetime, onCheck)
}

/**
 * Subscribes onCheck to the checkbox property until lifetime ends and returns the same checkbox,
 * so calls can be chained after any factory.
 */
fun BeCheckbox.withAction(lifetime: Lifetime, onCheck: (Boolean) -> Unit): BeCheckbox {
  property.advise(lifetime) { onCheck(it) }
  return this
}

fun checkbox(
  text: String,
  initialValue: Boolean = false,
  enabled: Boolean = true,
  id: String? = "",
  wrapText: Boolean = false
): BeCheckbox = checkbox(labelWithShortcut(text, wrapText = wrapText), initialValue, enabled, id)

/**
 * The control starts from the property's current value, and bind then keeps the caller's property
 * and the checkbox property linked until lifetime ends.
 */
fun checkbox(
  text: String,
  property: IProperty<Boolean>,
  lifetime: Lifetime,
  enabled: Boolean = true,
  id: String? = "",
  wrapText: Boolean = false
): BeCheckbox = checkbox(labelWithShortcut(text, wrapText = wrapText), property.value ?: false, enabled, id).also {
  property.bind(lifetime, it.property)
}

fun checkbox(
  text: BeAbstractText,
  property: IProperty<Boolean>,
  lifetime: Lifetime,
  enabled: Boolean = true,
  id: String? = ""
): BeCheckbox {
  return checkbox(text, property.value ?: false, enabled, id).also {
    property.bind(lifetime, it.property)
  }
}

fun radiobutton(
  text: BeAbstractText,
  initialValue: Boolean = false,
  enabled: Boolean = true,
  id: String = ""
): BeRadioButton {
  val rb = BeRadioButton(text)
  rb.beInit(id, enabled = enabled)
  rb.property.value = initialValue
  return rb
}

fun <T> radiobutton(
  value: T,
  initialValue: Boolean = false,
  enabled: Boolean = true,
  id: String = "",
  wrapText: Boolean = false,
  convert: (T) -> String
): BeRadioButton = radiobutton(labelWithShortcut(convert(value), wrapText = wrapText), initialValue, enabled, id)

fun radiobutton(
  text: String,
  initialValue: Boolean = false,
  enabled: Boolean = true,
  id: String = "",
  wrapText: Boolean = false
): BeRadioButton = radiobutton(labelWithShortcut(text, wrapText = wrapText), initialValue, enabled, id)

fun radiobutton(
  text: String,
  property: IProperty<Boolean>,
  lifetime: Lifetime,
  initialValue: Boolean = false,
  enabled: Boolean = true,
  id: String = "",
  wrapText: Boolean = false
): BeRadioButton {
  // The control is first created with initialValue and only then bound, so the binding decides
  // what value the two properties hold afterwards.
  val rb = radiobutton(text, initialValue, enabled, id, wrapText)
  property.bind(lifetime, rb.property)
  return rb
}

fun radiobutton(
  text: BeAbstractText,
  property: IProperty<Boolean>,
  lifetime: Lifetime,
  initialValue: Boolean = false,
  enabled: Boolean = true,
  id: String = ""
): BeRadioButton {
  val rb = radiobutton(text, initialValue, enabled, id)
  property.bind(lifetime, rb.property)
  return rb
}

fun radioGroup(
  text: String,
  selected: String,
  nonSelected: String,
  property: IProperty<Boolean>,
  lifetime: Lifetime,
  enabled: Boolean = true
): BeControl {
  val description = labelWithShortcut(text)
  val selectedRadio = radiobutton(selected, property, lifetime)
  // The second radio starts as the inverse of the property, so a property of true leaves the first
  // radio checked and the second unchecked.
  val nonSelectedRadio = radiobutton(nonSelected, !property.value)
  // These two handlers keep exactly one choice set. A change of the property sets the second radio
  // to its inverse, and checking the second radio sets the property to false.
  property.change.advise(lifetime) { nonSelectedRadio.property.value = !it }
  nonSelectedRadio.property.advise(lifetime) { if (it) property.value = false }

  // The indent is added only under a non-blank label, so an empty or whitespace-only text gives
  // radios with no margin.
  val hasMargin = !text.isBlank()
  return verticalGrid {
    row { description }
    row { if (hasMargin) selectedRadio.withMargin(BeMarginsBuilder.checkBoxSizeMargin) else selectedRadio }
    row { if (hasMargin) nonSelectedRadio.withMargin(BeMarginsBuilder.checkBoxSizeMargin) else nonSelectedRadio }
  }.also { grid ->
    grid.enabled.advise(lifetime) { enabled ->
      description.enabled.value = enabled
      selectedRadio.enabled.value = enabled
      nonSelectedRadio.enabled.value = enabled
    }
    grid.enabled.value = enabled
  }
}

fun <T> radioGroup(
  text: String,
  property: IProperty<T>,
  lifetime: Lifetime,
  selected: List<T>,
  getRadioButton: (T) -> BeRadioButton
): BeControl {
  // The cookie keeps updates between the property and the buttons from feeding back into each other
  val cookie = BeLocalCookie()
  return radioGroup(text, lifetime) {
    selected.map { item ->
      val rb = getRadioButton(item)
      // Checking a button writes its item into the property, and unchecking writes nothing.
      rb.property.advise(lifetime) {
        if (it) cookie.Execute {
          property.value = item
        }
      }
      // A property change checks only the button whose item equals the new value. Clearing the
      // other buttons is left to the index-tracking handlers of the list-based radioGroup that
      // this call builds on.
      property.advise(lifetime) { v: T ->
        cookie.Execute {
          if (item == v) rb.property.value = true
        }
      }
      rb
    }
  }
}

inline fun <reified T : Enum<T>> radioGroup(
  description: String,
  property: IProperty<T>,
  lifetime: Lifetime,
  noinline getText: (T) -> String = { it.toString() }
): BeControl = radioGroup(description, property, lifetime, enumValues<T>().toList()) { radiobutton(it, convert = getText) }

fun radioGroup(
  description: String,
  lifetime: Lifetime,
  radioButtons: () -> List<BeRadioButton>
): BeControl {
  val localCookie = BeLocalCookie()
  val list = radioButtons()
  val hasMargin = !description.isBlank()
  // Starts at the index of the first checked button. With an empty list or no checked button this
  // is -1, which matches no index, so no button is checked through this property.
  val selectedIndex = Property(list.indexOfFirst { it.property.value })
  val grid = verticalGrid {
    row { labelWithShortcut(description) }
    rows {
      // Each button listens to the shared index and sets itself from it. With buttons A, B and C,
      // checking C sets the index to 2, so A and B are set to false and C stays checked.
      list.mapIndexed { i, rb ->
        selectedIndex.advise(lifetime) { selectedIndex ->
          if (i != selectedIndex) rb.property.value = false else {
            localCookie.Execute { rb.property.value = true }
          }
        }
        rb.property.advise(lifetime) {
          localCookie.Execute {
            if (it) selectedIndex.value = i
          }
        }
        if (hasMargin) rb.withMargin(BeMarginsBuilder.checkBoxSizeMargin) else rb
      }
    }
  }
  // Pushes the grid's enabled value to every descendant except the grid itself, including the
  // label and each radio.
  grid.enabled.advise(lifetime) { enabled ->
    grid.descendants().forEach { if (it != grid) it.enabled.value = enabled }
  }

  return grid
}
