package com.jetbrains.rd.ui.bindable.views.customControls

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import javax.swing.JToggleButton

/** A toggle button (usually just an icon) whose pressed state is the reactive [isChecked]. */
class IconToggleButton : JToggleButton() {
  /**
   * Starts unchecked, matching the toggle button's initial state.
   */
  val isChecked: IProperty<Boolean> = Property(false)

  init {
    // The focus ring is not painted on the icon.
    isFocusPainted = false
    // Both live as long as the button itself.
    isChecked.change.advise(Lifetime.Eternal) { isSelected = it }
    // Swing fires item events only on a real state change, so the two-way sync ends after one
    // round.
    addItemListener { isChecked.set(isSelected) }
  }
}
