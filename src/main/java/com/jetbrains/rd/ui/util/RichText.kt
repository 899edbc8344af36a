/*
 * Keeps styled text fragments and derives display attributes. One helper moves a foreground color
 * towards black or white until it reaches a minimum contrast ratio against a background. Another
 * merges a rich-text part's own colors with the attributes registered under its key.
 */
package com.jetbrains.rd.ui.util

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RichAttributedStringModel
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rdclient.util.idea.ui.baseToSimpleTextAttributes
import java.awt.Color

/** Text fragments, each with its own attributes. */
class RichText {
  /**
   * Display order is the order of appends; parts returns this same list as a read-only view, not a
   * copy.
   */
  private val myParts = mutableListOf<Pair<String, SimpleTextAttributes>>()
  val parts: List<Pair<String, SimpleTextAttributes>> get() = myParts

  fun append(text: String, attributes: SimpleTextAttributes): RichText = apply { myParts += text to attributes }

  /**
   * This gives plain text: the fragments joined with no separator, with their attributes dropped.
   */
  override fun toString() = myParts.joinToString("") { it.first }
}

/**
 * Contrast ratios run from 1 (equal luminance) to 21 (black on white).
 */
private const val MIN_CONTRAST = 3.0

private fun Color.luminance(): Double {
  // Each channel is scaled to 0..1 and linearised before the weighted sum, giving 0 for black and
  // 1 for white.
  fun ch(c: Int) = (c / 255.0).let { if (it <= 0.03928) it / 12.92 else Math.pow((it + 0.055) / 1.055, 2.4) }
  return 0.2126 * ch(red) + 0.7152 * ch(green) + 0.0722 * ch(blue)
}

private fun contrast(a: Color, b: Color): Double {
  val (l1, l2) = a.luminance() to b.luminance()
  // The 0.05 keeps the ratio finite: white against black gives 1.05 / 0.05 = 21.
  return (maxOf(l1, l2) + 0.05) / (minOf(l1, l2) + 0.05)
}

/**
 * Returns [foreground], moved towards black or white until it stands out from this background. Theme colors
 * ([com.intellij.ui.JBColor]) and [addContrast] = false leave it as is.
 */
fun Color.getContrastedForegroundIfNotThemed(foreground: Color, addContrast: Boolean): Color {
  if (!addContrast || foreground is com.intellij.ui.JBColor) return foreground
  // On a light background the color darkens; on a dark one it lightens.
  val target = if (luminance() > 0.5) Color.BLACK else Color.WHITE
  var result = foreground
  var step = 1
  // For example, gray 160 on white has contrast about 2.6, so step 1 mixes 10% black to give 144,
  // with contrast about 3.2, and the loop stops.
  while (contrast(this, result) < MIN_CONTRAST && step <= 10) {
    // Each step mixes from the original foreground, not from the last result; step 10 gives k = 1,
    // which is the target itself, and the loop ends there even if contrast is still below 3.
    val k = step++ / 10.0
    fun mix(a: Int, b: Int) = (a + (b - a) * k).toInt()
    result = Color(mix(foreground.red, target.red), mix(foreground.green, target.green), mix(foreground.blue, target.blue), foreground.alpha)
  }
  return result
}

/**
 * The extension above also compiles to a static method with the same parameters, so this twin
 * needs its own JVM name.
 */
@JvmName("contrastedForeground")
fun getContrastedForegroundIfNotThemed(background: Color, foreground: Color, addContrast: Boolean) =
  background.getContrastedForegroundIfNotThemed(foreground, addContrast)

/** The part's own colors and style, completed by the text attributes registered under its key. */
fun RichAttributedStringModel.toSimpleTextAttributes(globalBgColor: Color? = null): SimpleTextAttributes {
  // With no key, or nothing registered under it, only the part's own attributes and the global
  // background are used.
  val registered = textAttributesKey?.let { TextAttributesRegistrationHost.instance.getTextAttributes(it) }
    ?: return baseToSimpleTextAttributes(globalBgColor)
  // The registered background takes the place of the global one, and the part's foreground
  // overrides the registered one.
  val base = baseToSimpleTextAttributes(registered.backgroundColor ?: globalBgColor, foregroundColor?.toColor() ?: registered.foregroundColor)
  // Gaps left by the part are filled from the registered attributes, and the font styles of both
  // are combined with a bitwise OR.
  return SimpleTextAttributes(base.bgColor ?: registered.backgroundColor, base.fgColor, base.waveColor ?: registered.effectColor,
                              base.style or registered.fontType)
}
