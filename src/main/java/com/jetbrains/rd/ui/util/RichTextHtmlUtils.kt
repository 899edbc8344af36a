/*
 * Turns rich attributed text models and plain strings into HTML for IDE tooltips. The escaping
 * paths escape each text, turn newlines into <br>, make leading spaces non-breaking and replace
 * separators with a horizontal rule, then wrap the result in an html root. Model parts also get a
 * color span from their text attributes key and a font style tag. highlightAttributedParts and
 * removeAttributes skip escaping and turn separators into a bordered div instead.
 */
package com.jetbrains.rd.ui.util

import com.intellij.ui.ColorUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.RichAttributedStringModel
import com.jetbrains.rd.ide.model.RichAttributedTextBlockModel
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import org.jetbrains.annotations.Nls

/**
 * Applies attributes from [RichAttributedTextModel] and converts it to String that can be used as IDEA Tooltip.
 *
 * Supported attributes:
 * * [RichAttributedStringModel.textAttributesKey], resolved through [TextAttributesRegistrationHost]
 * * [RichAttributedStringModel.fontStyle]
 * * [RichAttributedTextBlockModel]
 */
object RichTextHtmlUtils {
    /**
     * Marker embedded in text; it becomes a horizontal rule in the escaping paths or a closing div
     * in the attribute-only paths.
     */
    const val TOOLTIP_SEPARATOR = "_HORIZONTAL_LINE_TOOLTIP_SEPARATOR_"
    private const val SEPARATOR_COLOR = "SEPARATOR_COLOR"
    /**
     * This is only an opening div; SEPARATOR_COLOR is swapped for the tooltip separator color in
     * hex, and the closing tag comes from the replaced marker.
     */
    private const val SEPARATOR_TAG = "<div style=\"padding-bottom:5px;margin-bottom:5px;border-bottom: thin solid #SEPARATOR_COLOR;\">"
    private const val HR_SEPARATOR_TAG = "<hr size=1 noshade>"

    fun RichAttributedTextModel.escapeToIdeaTooltip(): String {
        val highlightedContent = escapeAndHighlight()

        return highlightedContent.wrapInHtml()
    }


    fun RichAttributedTextModel.escapeAndHighlight(): String {
        // Each part is escaped before its tags are added, so span and font tags stay live HTML.
        // The marker has no escapable characters and survives escaping. Newlines must already be
        // <br> before fixLeadingSpaces can match them.
        return parts.joinToString("") { part ->
            part.text.escapeString()
                .escapeNewLines()
                .let {
                    // HTML ignores leading spaces, so we need to replace them with &nbsp (\u00a0)
                    fixLeadingSpaces(it)
                }
                // Magically replacing tooltip separator with HTML code for horizontal line
                .replace(TOOLTIP_SEPARATOR, HR_SEPARATOR_TAG)
                // HTML Color
                .let { highlight(it, part) }
                .let { applyFontStyle(it, part) }
        }
    }


    fun RichAttributedTextBlockModel.escapeAndHighlight(): String {
        // Each line goes through the model overload above and the results are joined with <br>; no
        // html wrapper is added here.
        return lines.joinToString("<br>") { it.escapeAndHighlight() }
    }


    fun String.escapeToIdeaTooltip(): String {
        val highlightedContent = this
            .escapeString()
            .escapeNewLines()
            .let {
                // HTML ignores leading spaces, so we need to replace them with &nbsp (\u00a0)
                fixLeadingSpaces(it)
            }
            .replace(TOOLTIP_SEPARATOR, HR_SEPARATOR_TAG)

        return highlightedContent.wrapInHtml()
    }


    /**
     * Applies [RichAttributedTextModel.parts] attributes in following format: `<span style="color:#$HEX">`, plus font style tags.
     * Text is not escaped here. Content before a tooltip separator is wrapped into a bordered `<div>`.
     */
    @Nls
    fun RichAttributedTextModel.highlightAttributedParts(): String {
        val buffer = StringBuilder()

        for (element in parts) {
            // Each part containing the marker prepends one opening div to everything buffered so
            // far, and the marker becomes </div>. Ignoring color and style, parts "A" and
            // "B_HORIZONTAL_LINE_TOOLTIP_SEPARATOR_C" give the div, then "AB</div>C".
            val escapedText = if (element.text.contains(TOOLTIP_SEPARATOR)) {
                buffer.insert(0, SEPARATOR_TAG.replace(SEPARATOR_COLOR, ColorUtil.toHex(UIUtil.getTooltipSeparatorColor())))
                element.text.replace(TOOLTIP_SEPARATOR, "</div>")
            } else {
                element.text
            }

            // The color span ends up inside the font style tag, as in <b><span
            // style=...>x</span></b>.
            val highlighted = highlight(escapedText, element)
            val withFontStyle = applyFontStyle(highlighted, element)

            buffer.append(withFontStyle)
        }

        return buffer.toString()
    }

    fun RichAttributedTextModel.removeAttributes(): String {
        val buffer = StringBuilder()

        for (element in parts) {
            // Separator handling matches highlightAttributedParts, but parts get no color or font
            // style.
            val escapedText = if (element.text.contains(TOOLTIP_SEPARATOR)) {
                buffer.insert(0, SEPARATOR_TAG.replace(SEPARATOR_COLOR, ColorUtil.toHex(UIUtil.getTooltipSeparatorColor())))
                element.text.replace(TOOLTIP_SEPARATOR, "</div>")
            } else {
                element.text
            }

            buffer.append(escapedText)
        }

        return buffer.toString()
    }


    //region private

    private fun highlight(text: String, model: RichAttributedStringModel): String {
        // If the key, its registered attributes or their foreground color is missing, the text
        // comes back unchanged.
        val key = model.textAttributesKey ?: return text

        val attributes = TextAttributesRegistrationHost.instance.getTextAttributes(key) ?: return text

        val color = attributes.foregroundColor ?: return text

        return "<span style=\"color:#${ColorUtil.toHex(color)}\">$text</span>"
    }

    private fun applyFontStyle(text: String, model: RichAttributedStringModel): String {
        val tag = model.fontStyle.toTag() ?: return text

        return "<$tag>$text</$tag>"
    }

    private fun FontStyle.toTag(): String? {
        return when (this) {
            FontStyle.Regular -> null
            FontStyle.Bold -> "b"
            FontStyle.Italic -> "i"
            FontStyle.Underline -> "u"
            FontStyle.Strikeout -> "s"
        }
    }

    /**
     * Matches <br> followed by spaces: "a<br>  b" becomes "a<br>", two non-breaking spaces, then
     * "b". Spaces at the very start of a part are left as they are.
     */
    private val leadingSpacesRegex = "<br> +".toRegex()
    private fun fixLeadingSpaces(text: String): String {
        return text.replace(leadingSpacesRegex) { it.value.replace(' ', '\u00A0') }
    }
}
