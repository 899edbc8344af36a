/*
 * Checks how rich text models render to Swing and HTML. A BeButton shows its BeRichText as raw
 * concatenated text in DEFAULT style and as HTML in ICON style. RichTextBlockModel joins lines
 * with <br/>. splitByGrayColor splits off a trailing gray part only. Each EffectStyle and
 * FontStyle maps to CSS, tags, Swing style flags and editor font types, indexed by declaration
 * order. The html helper renders a single part with a null background, and button reads the text
 * of the built JButton.
 */
package com.jetbrains.rd.ui

import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.ui.SimpleTextAttributes as S
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.util.RichTextHtmlUtils.escapeAndHighlight
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.util.idea.ui.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.Color
import java.awt.Font
import javax.swing.JButton

class RichTextProtocolUITest {
  private fun text(vararg p: RichStringModel) = RichTextModel(p.toList())
  /**
   * Passing null as the background keeps only the part's own CSS in the span.
   */
  private fun html(p: RichStringModel) = buildString { text(p).toHtml(this, null) }
  /**
   * The BeButton view is built on the eternal lifetime and must be a JButton. Its text property is
   * what is compared.
   */
  private fun button(t: RichTextModel, s: BeButtonStyle) =
    (BeButton(BeRichText().apply { text.set(t) }).apply { style.set(s) }.getView(Lifetime.Eternal) as JButton).text

  @Test fun `rich text shows as plain text or html, red stays red`() {
    // In DEFAULT style the parts are concatenated unescaped: "a" + "<b" gives "a<b".
    assertEquals("a<b", button(text(RichStringModel("a"), RichStringModel("<b")), BeButtonStyle.DEFAULT))
    // In ICON style each part becomes a span: "<" is escaped, color and bold become CSS, and the
    // plain part gets an empty style.
    assertEquals("<html><span style=\"color:#ff0000;font-weight: bold;\">a&lt;</span><span style=\"\">b</span></html>",
      button(text(RichStringModel("a<", RgbColor(255, 0, 0), fontStyle = FontStyle.Bold), RichStringModel("b")), BeButtonStyle.ICON))
    val block = RichTextBlockModel(listOf(text(RichStringModel("x", RgbColor(255, 255, 0))), text(RichStringModel("y"))))
    // Lines of a block are joined with <br/>, and each line keeps its own spans.
    assertEquals("<span style=\"color:#ffff00;\">x</span><br/><span style=\"\">y</span>", block.toHtml())
    // With a white background every span gains background-color:#ffffff, and the yellow ffff00 is
    // expected to turn into 999900.
    assertEquals("<span style=\"background-color:#ffffff;color:#999900;\">x</span><br/><span style=\"background-color:#ffffff;\">y</span>",
      block.toHtml(Color.WHITE))
  }

  @Test fun `gray text splits off only as a suffix`() {
    val gray = RgbColor(128, 128, 128)
    // Black text followed by gray text splits into ("foo", "bar").
    assertEquals("foo" to "bar", text(RichStringModel("foo", RgbColor(0, 0, 0)), RichStringModel("bar", gray)).splitByGrayColor())
    // A gray part that is not at the end does not split; all text goes to the first half as
    // "barfoo".
    assertEquals("barfoo" to "", text(RichStringModel("bar", gray), RichStringModel("foo")).splitByGrayColor())
    // Black, white and a theme color are not treated as gray, so nothing splits off.
    for (c in listOf(RgbColor(0, 0, 0), RgbColor(255, 255, 255), ThemeColorId("x")))
      assertEquals("ab" to "", text(RichStringModel("a"), RichStringModel("b", c)).splitByGrayColor())
  }

  @Test fun `effect styles`() {
    val css = listOf("", "text-decoration: underline;", "text-decoration: underline;", "text-decoration: line-through;")
    // The CSS list is indexed by EffectStyle ordinal for the first four values, so the first two
    // non-empty entries are both underline.
    css.forEachIndexed { i, s -> assertEquals("<span style=\"$s\">x</span>", html(RichStringModel("x", effectStyle = EffectStyle.values()[i]))) }
    // SearchMatch_IDEA has no HTML form and must throw.
    assertThrows<IllegalArgumentException> { html(RichStringModel("x", effectStyle = EffectStyle.SearchMatch_IDEA)) }
    // Each effect flag is OR-ed with Font.BOLD because every part here is bold, so the font style
    // and the effect combine in one style value.
    assertEquals(listOf(0, S.STYLE_UNDERLINE, S.STYLE_WAVED, S.STYLE_STRIKEOUT, S.STYLE_SEARCH_MATCH).map { it or Font.BOLD },
      EffectStyle.values().map { RichStringModel("x", fontStyle = FontStyle.Bold, effectStyle = it).toSimpleTextAttributes().style })
  }

  @Test fun `font styles`() {
    val css = listOf("", "font-weight: bold;", "font-style: italic;", "text-decoration: underline;", "text-decoration: line-through;")
    val tags = listOf("x", "<b>x</b>", "<i>x</i>", "<u>x</u>", "<s>x</s>")
    FontStyle.values().forEachIndexed { i, f ->
      assertEquals("<span style=\"${css[i]}\">x</span>", html(RichStringModel("x", fontStyle = f)))
      // The same five font styles as attributed text use tags instead of spans, and Regular gives
      // bare text.
      assertEquals(tags[i], RichAttributedTextModel(listOf(RichAttributedStringModel("x", fontStyle = f))).escapeAndHighlight())
    }
    // toFont returns the SimpleTextAttributes underline and strikeout flags for the last two
    // styles, while toSwingFontStyle reduces those two to PLAIN.
    assertEquals(listOf(Font.PLAIN, Font.BOLD, Font.ITALIC, S.STYLE_UNDERLINE, S.STYLE_STRIKEOUT), FontStyle.values().map { it.toFont() })
    assertEquals(listOf(Font.PLAIN, Font.BOLD, Font.ITALIC, Font.PLAIN, Font.PLAIN), FontStyle.values().map { it.toSwingFontStyle() })
    // Only the first three styles map to editor font types, matching EditorFontType's order. The
    // rest throw.
    assertEquals(EditorFontType.values().toList(), FontStyle.values().take(3).map { it.toEditorFontType() })
    FontStyle.values().drop(3).forEach { assertThrows<IllegalArgumentException> { it.toEditorFontType() } }
  }
}
