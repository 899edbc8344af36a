/*
 * Converts rd rich-text models into IntelliJ text forms: usage text chunks, colored-text
 * fragments, status-text lines and RichText. Each conversion walks the model's parts in order and
 * turns every part into SimpleTextAttributes through baseToSimpleTextAttributes, which merges font
 * and effect style bits and resolves colors. The FontStyle helpers map the model's style enum to
 * Swing or editor font constants. bindToBeEmptyText redraws a StatusText whenever a reactive
 * empty-text property changes, and turns chosen parts into clickable links.
 */
package com.jetbrains.rdclient.util.idea.ui

import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.usages.TextChunk
import com.intellij.util.ui.StatusText
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.ide.model.uiautomation.BeUserAction
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.RichAttributedStringModel
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichStringModelBase
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.ui.RdUiBundle
import com.jetbrains.rd.ui.util.getContrastedForegroundIfNotThemed
import com.jetbrains.rd.ui.util.toSimpleTextAttributes
import com.jetbrains.rd.ui.util.RichText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import java.awt.Color
import java.awt.Font
import java.awt.event.ActionListener

/**
 * The tree background is used only for the contrast check. The resulting chunks keep just each
 * part's own background.
 */
fun RichTextModel.toTextChunks(): Array<TextChunk> {
  val chunks = mutableListOf<TextChunk>()

  for (part in this.parts) {
    val attributes = part.toSimpleTextAttributes(UIUtil.getTreeTextBackground())
    val chunk = TextChunk(attributes.toTextAttributes(), part.text)
    chunks.add(chunk)
  }

  return chunks.toTypedArray()
}

fun RichStringModel.toSimpleTextAttributes(globalBgColor: Color? = null, overrideFgColor: Color? = null, addContrastToForegroundIfNeeded: Boolean = true) =
  this.baseToSimpleTextAttributes(globalBgColor, overrideFgColor, addContrastToForegroundIfNeeded)


/**
 * Style bits are ORed together. For example, Bold with StraightUnderline gives Font.BOLD or
 * STYLE_UNDERLINE. Any effect outside the listed cases throws.
 */
fun RichStringModelBase.baseToSimpleTextAttributes(globalBgColor: Color? = null, overrideFgColor: Color? = null, addContrastToForegroundIfNeeded: Boolean = true): SimpleTextAttributes {

  var style = this.fontStyle.toFont()
  when (this.effectStyle) {
    EffectStyle.None -> {
    }
    EffectStyle.StraightUnderline -> style = style or SimpleTextAttributes.STYLE_UNDERLINE
    EffectStyle.WeavyUnderline -> style = style or SimpleTextAttributes.STYLE_WAVED
    EffectStyle.StrikeOut -> style = style or SimpleTextAttributes.STYLE_STRIKEOUT
    EffectStyle.SearchMatch_IDEA -> style = style or SimpleTextAttributes.STYLE_SEARCH_MATCH
    else -> throw IllegalArgumentException("Unexpected EffectStyle value:  " + this.effectStyle)
  }

  // A caller-supplied override wins over the part's own foreground.
  val fgColor = overrideFgColor ?: this.foregroundColor?.toColor()
  val localBgColor = this.backgroundColor?.toColor()
  // The global background only feeds the contrast calculation. The returned attributes carry
  // localBgColor alone, so a part without its own background gets a null background.
  val bgColor = localBgColor ?: globalBgColor
  // Contrast is adjusted only when both colors are known. Otherwise the foreground passes through
  // unchanged, and it may be null.
  val contrastFgColor = if (fgColor != null && bgColor != null) getContrastedForegroundIfNotThemed(bgColor, fgColor, addContrastToForegroundIfNeeded) else fgColor;

  return SimpleTextAttributes(localBgColor, contrastFgColor, this.effectColor?.toColor(), style)
}

/**
 * A null model shows a localized placeholder in regular style instead of appending nothing.
 */
fun ColoredTextContainer.append(richText: RichTextModel?, bgColor: Color?) {
  if (richText == null) {
    this.append(RdUiBundle.message("becontrols.unnamed.item"), SimpleTextAttributes.REGULAR_ATTRIBUTES)
    return
  }

  for (part in richText.parts) {
    val attributes = part.toSimpleTextAttributes(bgColor)

    this.append(part.text, attributes)
  }
}

/**
 * Returns bits for SimpleTextAttributes rather than a pure Font style. Strikeout and Underline map
 * to SimpleTextAttributes flags, and any other value throws.
 */
fun FontStyle.toFont(): Int {
  return when (this) {
    FontStyle.Regular -> Font.PLAIN
    FontStyle.Italic -> Font.ITALIC
    FontStyle.Bold -> Font.BOLD
    FontStyle.Strikeout -> SimpleTextAttributes.STYLE_STRIKEOUT
    FontStyle.Underline -> SimpleTextAttributes.STYLE_UNDERLINE
    else -> throw IllegalArgumentException()
  }
}

/**
 * Only Regular, Italic and Bold have editor equivalents. Every other style throws.
 */
fun FontStyle.toEditorFontType(): EditorFontType {
  return when (this) {
    FontStyle.Regular -> EditorFontType.PLAIN
    FontStyle.Italic -> EditorFontType.ITALIC
    FontStyle.Bold -> EditorFontType.BOLD
    else -> throw IllegalArgumentException("Style $this can't be converted to editor font style")
  }
}

/**
 * A lenient counterpart of toEditorFontType. Any unmapped style falls back to plain instead of
 * throwing.
 */
fun FontStyle.toSwingFontStyle(): Int {
  return when (this) {
    FontStyle.Regular -> Font.PLAIN
    FontStyle.Italic -> Font.ITALIC
    FontStyle.Bold -> Font.BOLD
    else -> Font.PLAIN
  }
}

fun StatusText.bindToBeEmptyText(lifetime: Lifetime, emptyText: IProperty<BeEmptyText?>) {
  emptyText.advise(lifetime) {

    // Clearing first keeps earlier text and link listeners from piling up across value changes.
    clear()

    if (it == null) {
      // A null value restores the platform's default empty text.
      setText(StatusText.getDefaultEmptyText())
    } else {
      appendRichText(it.text, it.actions)

      val secondaryText = it.secondaryText
      if (secondaryText != null) {
        appendSecondaryRichText(secondaryText, it.secondaryActions)
      }
    }
  }
}

/**
 * Both appenders share one part loop and differ only in which status line receives the fragments.
 */
fun StatusText.appendRichText(richText: RichTextModel, actions: List<BeUserAction>?) = appendRichText(richText, actions, this::appendText)

fun StatusText.appendSecondaryRichText(richText: RichTextModel, actions: List<BeUserAction>?) = appendRichText(richText, actions, this::appendSecondaryText)

private fun appendRichText(richText: RichTextModel, actions: List<BeUserAction>?,
                           appender: (String, SimpleTextAttributes, ActionListener?) -> StatusText ) {
  // if click action is provided and only one part and one action exist -> enable the action on the whole text
  // otherwise -> enable action for every part in text which has FontStyle.Underline attribute

  val onlyOnePartAndOneActionExist = richText.parts.size == 1 && actions?.size == 1
  // Actions are consumed in order. With parts [plain, underlined, underlined] and actions [a, b],
  // the second part gets a and the third gets b.
  var actionIdx = 0

  for (part in richText.parts) {
    val partIsUnderlined = part.fontStyle == FontStyle.Underline
    val actionListener: ActionListener?
    val partAttributes: SimpleTextAttributes

    // A single part with a single action becomes a link even when it is not underlined.
    if (actions != null && (partIsUnderlined || onlyOnePartAndOneActionExist)) {
      val userAction = actions[actionIdx++]
      actionListener = ActionListener { _ -> userAction.click.fire(Unit) }
      // Linked parts drop their own colors and styles and use the standard link look.
      partAttributes = SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES
    } else {
      actionListener = null
      partAttributes = StatusText.DEFAULT_ATTRIBUTES
    }

    appender(part.text, partAttributes, actionListener)
  }
}

fun RichTextModel.toRichText(bgColor: Color): RichText {
  val content = RichText()

  for (part in this.parts) {
    val attributes = part.toSimpleTextAttributes(bgColor)
    content.append(part.text, attributes)
  }

  return content
}

/**
 * Uses the same part-by-part conversion as the RichTextModel overload, applied to the attributed
 * text model.
 */
fun RichAttributedTextModel.toRichText(bgColor: Color): RichText {
  val result = RichText()

  for (part in this.parts) {
    val textAttrs = part.toSimpleTextAttributes(bgColor)
    result.append(part.text, textAttrs)
  }

  return result
}
