/*
 * Converts protocol rich-text models into plain strings and HTML. toSimpleText concatenates part
 * texts, and splitByGrayColor uses isGrayed to separate a trailing gray run of parts. The
 * block-level toHtml overloads walk the lines, putting <br/> between them, and hand each line to
 * RichTextModel.toHtml, which writes one styled span per part into the shared builder.
 */
package com.jetbrains.rd.ui

import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.ColorUtil
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.RgbColor
import com.jetbrains.rd.ide.model.RichTextBlockModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.ui.util.getContrastedForegroundIfNotThemed
import java.awt.Color
import org.jetbrains.annotations.Nls

/**
 * Gray means all three channels are equal and strictly between 0 and 255, so pure black (0,0,0)
 * and pure white (255,255,255) don't count.
 */
fun RgbColor.isGrayed() :Boolean {
  return (red == green && green == blue && red < 255 && red > 0)
}

@Nls
fun RichTextModel.toSimpleText() = parts.joinToString("") { it.text }

/**
 * Splits only when every gray part follows all non-gray parts. For example, "foo" (black) then
 * "bar" (gray) gives ("foo", "bar"). If a non-gray part comes after a gray one, the result is the
 * full text paired with "".
 */
fun RichTextModel.splitByGrayColor(): Pair<String, String> {
  val appender = StringBuilder()
  val grayBuilder = StringBuilder()

  for (part in parts) {
    if ((part.foregroundColor as? RgbColor)?.isGrayed() == true) {
      grayBuilder.append(part.text)
    }
    else {
      if (grayBuilder.isNotEmpty()) {
        return Pair(toSimpleText(), "")
      }
      appender.append(part.text)
    }
  }

  return Pair(appender.toString(), grayBuilder.toString())
}

fun RichTextModel.toHtml(stringBuilder: StringBuilder, bgColor: Color?) {
  for (part in parts) {
    stringBuilder.append("<span style=\"")
    if (bgColor != null) {
      stringBuilder.append("background-color:").append(ColorUtil.toHtmlColor(bgColor)).append(";")
    }

    val fgColor = part.foregroundColor?.toColor()
    // The foreground's contrast is adjusted only when a background is given.
    if (fgColor != null) {
      val contrastedFgColor = bgColor?.getContrastedForegroundIfNotThemed(fgColor, true) ?: fgColor
      stringBuilder.append("color:").append(ColorUtil.toHtmlColor(contrastedFgColor)).append(';')
    }

    // Both underline kinds render as a plain underline, and any other effect throws.
    when (val effectStyle = part.effectStyle) {
      EffectStyle.None -> {}
      EffectStyle.StraightUnderline -> stringBuilder.append("text-decoration: underline;")
      EffectStyle.WeavyUnderline -> stringBuilder.append("text-decoration: underline;")
      EffectStyle.StrikeOut -> stringBuilder.append("text-decoration: line-through;")
      else -> throw IllegalArgumentException("$effectStyle is unsupported effect.")
    }

    val fontStyle = part.fontStyle
    // Each check compares the whole style to a single value, so only one of these four branches
    // can match a given part.
    if (fontStyle != FontStyle.Regular) {
      if (fontStyle == FontStyle.Bold) {
        stringBuilder.append("font-weight: bold;")
      }
      if (fontStyle == FontStyle.Italic) {
        stringBuilder.append("font-style: italic;")
      }
      if (fontStyle == FontStyle.Strikeout) {
        stringBuilder.append("text-decoration: line-through;")
      }
      if (fontStyle == FontStyle.Underline) {
        stringBuilder.append("text-decoration: underline;")
      }
    }

    // The text is XML-escaped, so markup characters in a part show up literally.
    stringBuilder.append("\">")
      .append(StringUtil.escapeXmlEntities(part.text))
      .append("</span>")
  }
}

@NlsSafe
fun RichTextBlockModel.toHtml(stringBuilder: StringBuilder, bgColor: Color? = null) {
  lines.forEachIndexed { i, line ->
    if (i in 1..<lines.size) {
      stringBuilder.append("<br/>")
    }
    line.toHtml(stringBuilder, bgColor)
  }
}

@NlsSafe
fun RichTextBlockModel.toHtml(bgColor: Color? = null): String {
  val stringBuilder = StringBuilder()
  return stringBuilder.apply {
    toHtml(this, bgColor)
  }.toString()
}
