/*
 * Checks converting attributed rich text into tooltip HTML. Parts name text-attribute keys that
 * are resolved through TextAttributesRegistrationHost. The class initializer registers a
 * red-foreground key and a red-background key, and T10_NONE is left unregistered. Tests cover
 * preview info messages, block joining, plain-string tooltip escaping, and TOOLTIP_SEPARATOR
 * turning into an hr or a bordered div.
 */
package com.jetbrains.rd.ui

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.ui.ColorUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.popups.RdModernPreviewInfo
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rd.ui.bindable.popup.preview.toInfo
import com.jetbrains.rd.ui.util.RichTextHtmlUtils
import com.jetbrains.rd.ui.util.RichTextHtmlUtils.TOOLTIP_SEPARATOR as SEP
import com.jetbrains.rd.ui.util.RichTextHtmlUtils.escapeAndHighlight
import com.jetbrains.rd.ui.util.RichTextHtmlUtils.escapeToIdeaTooltip
import com.jetbrains.rd.ui.util.RichTextHtmlUtils.highlightAttributedParts
import com.jetbrains.rd.ui.util.RichTextHtmlUtils.removeAttributes
import com.jetbrains.rd.ui.util.presentableName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Color

class RichTextTooltipTest {
  init {
    // Registration in init runs before any test resolves these keys, so both tests can rely on
    // them.
    TextAttributesRegistrationHost.instance.register("T10_RED", TextAttributes(foregroundColor = Color.RED))
    TextAttributesRegistrationHost.instance.register("T10_BG", TextAttributes(backgroundColor = Color.RED))
  }
  /**
   * Parts default to no attribute key and the Regular font style.
   */
  private fun part(t: String, key: String? = null, f: FontStyle = FontStyle.Regular) = RichAttributedStringModel(t, key, f)

  @Test fun `preview message and plain text become tooltip html`() {
    // The first part mixes "<", CRLF and indentation under bold red. The second part starts with
    // the separator and uses the background-only key. The third part uses a key that was never
    // registered.
    val msg = RichAttributedTextModel(listOf(part("a<b\r\n  c", "T10_RED", FontStyle.Bold), part("${SEP}d", "T10_BG"), part(" e\n", "T10_NONE")))
    val info = RdModernPreviewInfo(emptyList(), msg, null).toInfo(FileTypeManager.getInstance().findFileTypeByName("PLAIN_TEXT")!!)
    // CRLF becomes <br> and the indent becomes non-breaking spaces. The separator becomes an hr.
    // The background-only key and the unknown key add no span, so "d e" stays plain.
    val html = "<b><span style=\"color:#ff0000\">a&lt;b<br>\u00a0\u00a0c</span></b><hr size=1 noshade>d e<br>"
    // toInfo wraps the highlighted message in <html>.
    assertEquals("<html>$html</html>", (info as IntentionPreviewInfo.ModernDiff).highlightingMessage)
    // A block joins its messages with <br> and adds no html wrapper.
    assertEquals("$html<br>$html", RichAttributedTextBlockModel(listOf(msg, msg)).escapeAndHighlight())
    // Spaces at the very start stay plain, while a space after a line break becomes non-breaking.
    // "&" is escaped, and a trailing separator becomes an hr.
    assertEquals("<html>  a&amp;<br>\u00a0b<br>c<hr size=1 noshade></html>", "  a&\r\n b\nc$SEP".escapeToIdeaTooltip())
    // A document with no backing file is named "IN_MEMORY_DOCUMENT".
    assertEquals("IN_MEMORY_DOCUMENT", object : Document {}.presentableName())
  }

  @Test fun `separator wraps what precedes it in a bordered div`() {
    // The separator's border color comes from the tooltip separator color, so the expected div is
    // computed rather than fixed.
    val div = "<div style=\"padding-bottom:5px;margin-bottom:5px;border-bottom: thin solid #${ColorUtil.toHex(UIUtil.getTooltipSeparatorColor())};\">"
    val m = RichAttributedTextModel(listOf(part("a<", "T10_RED"), part("b${SEP}c", f = FontStyle.Italic)))
    // highlightAttributedParts leaves "<" unescaped. The div opened for the separator closes
    // inside the italic tag, at the separator's position.
    assertEquals("$div<span style=\"color:#ff0000\">a<</span><i>b</div>c</i>", m.highlightAttributedParts())
    // removeAttributes drops spans and font tags but keeps the separator div.
    assertEquals("${div}a<b</div>c", m.removeAttributes())
    // Each separator opens a div at the start of the text and closes it where the separator stood,
    // so two separators give two nested divs around p and then around p and q.
    assertEquals("$div${div}p</div>q</div>r", RichAttributedTextModel(listOf(part("p$SEP"), part("q${SEP}r"))).removeAttributes())
  }
}
