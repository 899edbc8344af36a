/*
 * Chooses grid cell colors from the look-and-feel keys, using a fixed fallback color when a key is
 * missing. It also lists a component's chain of parents.
 */
package com.jetbrains.rd.ui.bindable.views.listControl.utils

import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import java.awt.Color
import java.awt.Component
import javax.swing.JComponent
import javax.swing.UIManager

object BeGridUI {
  private fun color(key: String, fallback: Color): Color = UIManager.getColor(key) ?: fallback

  /**
   * Only a selected cell in a focused table gets the selection foreground; a selection without
   * focus keeps the normal foreground.
   */
  fun getForeground(isSelected: Boolean, hasFocus: Boolean): Color =
    if (isSelected && hasFocus) color("Table.selectionForeground", Color.WHITE) else color("Table.foreground", Color.BLACK)

  /**
   * An unselected cell always gets the table background, whatever the focus; a selection without
   * focus gets the inactive selection color.
   */
  fun getBackground(isSelected: Boolean, hasFocus: Boolean): Color = when {
    !isSelected -> color("Table.background", Color.WHITE)
    hasFocus -> color("Table.selectionBackground", Color(0x2F65CA))
    else -> color("Table.selectionInactiveBackground", Color(0xD5D5D5))
  }

  /** Selected cells take the selection colour, other cells [background] (the host's), or the table's. */
  fun JComponent.applyBackground(settings: RdCellSettings, background: Color?) {
    // Selection wins over the host's color, so a selected cell never shows [background].
    this.background = if (settings.isSelected || background == null) getBackground(settings.isSelected, settings.hasFocus) else background
    // Swing paints a component's background only when it is opaque.
    isOpaque = true
  }
}

/** This component followed by its ancestors, the topmost last. */
fun Component.pathToRoot(): List<Component> = generateSequence(this) { it.parent }.toList()
