/*
 * Converts color models to AWT colors and color key models to editor color keys.
 */
package com.jetbrains.rd.platform.colors

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.ui.JBColor
import com.jetbrains.rd.ide.model.ColorKeyModel
import com.jetbrains.rd.ide.model.ColorModel
import com.jetbrains.rd.ide.model.RgbColor
import com.jetbrains.rd.ide.model.ThemeColorId
import java.awt.Color
import javax.swing.UIManager

/**
 * The channels go straight to the 0–255 Color constructor, which throws for values outside that
 * range.
 */
fun RgbColor.toColor() = Color(red, green, blue, alpha)

/** Theme colors are looked up on each use, so they follow the current theme. */
fun ColorModel.toColor(): Color = when (this) {
  is RgbColor -> toColor()
  is ThemeColorId -> JBColor.lazy { UIManager.getColor(name) ?: Color.GRAY }
  else -> throw IllegalArgumentException("Unsupported color model: $this")
}

/**
 * An empty name gives null rather than a key.
 */
fun ColorKeyModel.toKey(): ColorKey? = name.takeIf { it.isNotEmpty() }?.let { ColorKey(it) }
