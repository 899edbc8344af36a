/*
 * Tests the rich-text helpers that fill a tree's empty-status text, pair underlined parts with
 * click actions, and turn RichStringModel parts into Swing text attributes, text chunks, rich text
 * and ColoredTextContainer appends. The text helper builds a RichTextModel from parts. The shown
 * helper reduces a StatusText to comparable triples, and the click helper fires every fragment's
 * listener in order. Everything runs on the eternal lifetime, so no subscription made here is ever
 * torn down.
 */
package com.jetbrains.rd.ui

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.StatusText
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ui.bedsl.dsl.*
import com.jetbrains.rd.ui.bedsl.util.TreeConfiguration
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.listControl.BeTree
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.util.idea.ui.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Color

class RichTextModelExTest {
  private val lt = Lifetime.Eternal
  private fun text(vararg p: RichStringModel) = RichTextModel(p.toList())
  private val u = FontStyle.Underline
  /**
   * Each fragment becomes (text, has a click listener, sits in the secondary line), so whole
   * status texts can be compared as lists.
   */
  private fun StatusText.shown() = fragments.map { Triple(it.text, it.listener != null, it.secondary) }
  /**
   * Listeners fire in fragment order with a null event, and fragments with no listener are
   * skipped.
   */
  private fun StatusText.click() = fragments.forEach { it.listener?.actionPerformed(null) }

  @Test fun `empty table shows rich status text with links, or the default`() {
    val grid = table(listOf<String>(), lt, TreeConfiguration.oneColumn()) { _, s, _ -> listOf(label(s)) }
    // The empty text belongs to the BeTree inside the view, so the traverser walks the component
    // hierarchy and takes the first BeTree it meets.
    val status = UIUtil.uiTraverser(grid.getView(lt)).firstNotNullOf { (it as? BeTree)?.emptyText }
    // With no BeEmptyText set, the status holds one primary fragment with the platform default
    // text and no listener.
    val default = listOf(Triple(StatusText.getDefaultEmptyText(), false, false))
    assertEquals(default, status.shown())
    val clicks = mutableListOf<String>()
    val (add, help) = listOf("add", "help").map { n -> BeUserAction().apply { click.advise(lt) { clicks += n } } }
    // Main text is plain "None. " plus underlined "Add" with one action. Secondary text is
    // underlined "Help" with its own action.
    grid.emptyText.set(BeEmptyText(text(RichStringModel("None. "), RichStringModel("Add", fontStyle = u)), listOf(add),
      text(RichStringModel("Help", fontStyle = u)), listOf(help)))
    // Only the underlined parts get listeners, and the Help fragment is flagged secondary because
    // it came from the secondary text.
    assertEquals(listOf(Triple("None. ", false, false), Triple("Add", true, false), Triple("Help", true, true)), status.shown())
    status.click()
    // Fragment order decides click order, so add is clicked before help.
    assertEquals(listOf("add", "help"), clicks)
    // Clearing the property puts the default text back.
    grid.emptyText.set(null)
    assertEquals(default, status.shown())
  }

  @Test fun `underlined parts take actions in order, a single part the single action`() {
    val clicks = mutableListOf<Int>()
    val acts = List(2) { i -> BeUserAction().apply { click.advise(lt) { clicks += i } } }
    val st = StatusText()
    // Underlined a and c take actions 0 and 1 in order. Plain b gets none.
    st.appendRichText(text(RichStringModel("a", fontStyle = u), RichStringModel("b"), RichStringModel("c", fontStyle = u)), acts)
    // A text of one part with one action is clickable even without underline.
    st.appendRichText(text(RichStringModel("d")), acts.take(1))
    // Plain "e" with two actions stays unclickable, and underlined "f" with null actions stays
    // unclickable too.
    st.appendRichText(text(RichStringModel("e")), acts)
    st.appendRichText(text(RichStringModel("f", fontStyle = u)), null)
    assertEquals(listOf(true, false, true, true, false, false), st.shown().map { it.second })
    st.click()
    // a fires 0, c fires 1 and d fires 0, which gives [0, 1, 0].
    assertEquals(listOf(0, 1, 0), clicks)
  }

  @Test fun `rich strings become text attributes, chunks and rich text`() {
    val pale = RgbColor(250, 250, 250)
    // Against a white background, the test expects the pale 250 foreground to come out as 125 and
    // expects no background.
    val a = RichStringModel("p", pale).toSimpleTextAttributes(Color.WHITE)
    assertEquals(Color(125, 125, 125) to null, a.fgColor to a.bgColor)
    // When the part carries its own background, the foreground stays at 250 and that background
    // (black) is used.
    val own = RichStringModel("o", pale, RgbColor(0, 0, 0)).toSimpleTextAttributes(Color.WHITE)
    assertEquals(Color(250, 250, 250) to Color.BLACK, own.fgColor to own.bgColor)
    val t = text(RichStringModel("r", RgbColor(255, 0, 0), fontStyle = FontStyle.Bold), RichStringModel("n"))
    val expected = listOf("r" to Color.RED, "n" to null)
    // The explicit red survives as the chunk's foreground, and a part with no color gets a null
    // foreground.
    assertEquals(expected, t.toTextChunks().map { it.text to it.attributes.foregroundColor })
    assertEquals(expected, t.toRichText(Color.WHITE).parts.map { it.first to it.second.fgColor })
    val got = mutableListOf<Pair<String, Color?>>()
    val c = object : ColoredTextContainer { override fun append(fragment: String, attributes: SimpleTextAttributes) { got += fragment to attributes.fgColor } }
    // A null model is appended as "<unnamed>" with no color after the real parts.
    c.append(t, Color.WHITE); c.append(null, Color.WHITE)
    assertEquals(expected + ("<unnamed>" to null), got)
  }
}
