/*
 * Checks how protocol intention-preview models become platform IntentionPreviewInfo values, and
 * how the preview lookup installed on a list popup behaves. The first test sends one model of each
 * kind through Utility.convertToInfo, always with the plain-text file type and the name "e.txt",
 * and compares each result with a hand-built platform object. The second test has a stub popup
 * capture the listener that installPreview adds. It pulls the provider function out of that
 * listener and counts the calls to the supplied callback, to see which lines reach the callback
 * and when an earlier result is reused.
 */
package com.jetbrains.rd.ui.bindable.popup.preview

import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewDiffResult
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewDiffResult.HighlightingType.UPDATED
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo.*
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.jetbrains.ide.model.popups.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class IntentionPreviewTest {
  /**
   * Resolved once per test instance; the !! makes construction fail at once if no file type is
   * registered under that name.
   */
  private val ft = FileTypeManager.getInstance().findFileTypeByName("PLAIN_TEXT")!!

  @Test fun eachModelKindConverts() {
    // Registers attributes under the id "k", so the highlight range below that names "k" maps to
    // this returned key in the expected ModernDiff.
    val key = TextAttributesRegistrationHost.getInstance().register("k", null)
    // Every conversion in this test uses the same file type and file name, so the file type shows
    // up in each expected diff and "e.txt" in the ModernDiff.
    fun conv(i: RdIntentionPreviewInfo?) = Utility.convertToInfo(i, ft, "e.txt")
    assertEquals("<b>", (conv(RdHtmlPreviewInfo("<b>")) as Html).content.toString())
    // The model's highlighting type and offsets are expected to map one-to-one onto the platform
    // fragment, with the shared file type added to each DiffInfo.
    assertEquals(IntentionPreviewDiffResult(listOf(IntentionPreviewDiffResult.DiffInfo(ft, "t", 1, 2, listOf(IntentionPreviewDiffResult.Fragment(UPDATED, 0, 1)))), "n"),
      conv(RdIntentionPreviewDiffResult(listOf(RdDiffInfo("t", 1, 2, listOf(RdFragment(RdHighlightingType.UPDATED, 0, 1)))), "n")))
    val custom = RdCustomDiffPreviewInfo("f", "a", "b", true)
    assertEquals(CustomDiff(ft, "f", "a", "b", true), conv(custom))
    assertEquals(MultiFileDiff(listOf(CustomDiff(ft, "f", "a", "b", true))), conv(RdMultiFileDiffPreviewInfo(listOf(custom))))
    val modern = RdModernDiffPreviewInfo("o", listOf(RdHighlightRange(RdTextRange(0, 1), "k")), "m", null, "n", "p", 3)
    // The rich text "a<b" is expected back as HTML with the angle bracket escaped, and the null
    // list in the modern model becomes an empty list.
    assertEquals(ModernDiff(listOf(ModernDiff.DiffInfo("o", listOf(Pair(TextRange(0, 1), key)), "m", listOf(), "n", "p", ft, 3)), "<html>a&lt;b</html>", "t", "e.txt"),
      conv(RdModernPreviewInfo(listOf(modern), RichAttributedTextModel(listOf(RichAttributedStringModel("a<b"))), "t")))
    // A model subclass the converter does not know and a null model both give null rather than
    // throwing.
    assertNull(conv(object : RdIntentionPreviewInfo() {}))
    assertNull(conv(null))
  }

  /**
   * A distinct subclass, passed to installPreview as the class of lines to preview, so a plain
   * BeListPopupLine can be checked to be skipped.
   */
  class Line : BeListPopupLine(listOf())

  @Test fun lookupGivesEmptyOrCachedInfo() {
    /**
     * Set only by the stub's addListener; this is how the test reaches the closure that
     * installPreview creates.
     */
    var listener: JBPopupListener? = null
    val popup = object : ListPopup {
      override fun addListener(l: JBPopupListener) { listener = l }
      override fun showInFocusCenter() {}
      override fun cancel() {}
    }
    val answers = HashMap<BeListPopupLine, RdIntentionPreviewInfoStringFileType>()
    var calls = 0
    /**
     * The callback counts each call and answers from the map, so a line missing from the map gets
     * null.
     */
    Utility.installPreview(object : Project {}, popup, Line::class.java) { calls++; answers[it] }
    @Suppress("UNCHECKED_CAST")
    val lookup = (listener as UtilityInstallPreviewClosure).handler!!.provider as (BeListPopupLine) -> IntentionPreviewInfo
    val (none, unknown, html) = List(3) { Line() }
    answers[unknown] = RdIntentionPreviewInfoStringFileType(RdHtmlPreviewInfo("h"), "JAVA")
    answers[html] = RdIntentionPreviewInfoStringFileType(RdHtmlPreviewInfo("h"), "PLAIN_TEXT")
    /**
     * The plain line gives EMPTY without reaching the callback, so after these three lookups only
     * two calls were made: one for none, which has no answer, and one for unknown, whose JAVA
     * answer also ends as EMPTY.
     */
    assertSame(IntentionPreviewInfo.EMPTY, lookup(BeListPopupLine(listOf())))
    assertSame(IntentionPreviewInfo.EMPTY, lookup(none))
    assertSame(IntentionPreviewInfo.EMPTY, lookup(unknown))
    assertEquals(2, calls)
    val first = lookup(html)
    assertEquals("h", (first as Html).content.toString())
    /**
     * The second lookup of html returns the very same object and the call count rises only once (2
     * to 3), so a converted result is cached per line.
     */
    assertSame(first, lookup(html))
    assertEquals(3, calls)
  }
}
