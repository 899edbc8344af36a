/*
 * Converts intention preview descriptions received through the protocol model into the platform's
 * IntentionPreviewInfo variants. toInfo picks the conversion by the concrete type, and the diff
 * variants carry the caller's fileType. Modern previews also turn highlight attribute ids into
 * text attribute keys through TextAttributesRegistrationHost. A null input or an unrecognised type
 * yields null, and an unrecognised type is also logged at trace level.
 */
package com.jetbrains.rd.ui.bindable.popup.preview

import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewDiffResult
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.ide.model.popups.RdCustomDiffPreviewInfo
import com.jetbrains.ide.model.popups.RdDiffInfo
import com.jetbrains.ide.model.popups.RdFragment
import com.jetbrains.ide.model.popups.RdHighlightingType
import com.jetbrains.ide.model.popups.RdHtmlPreviewInfo
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiffResult
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdModernDiffPreviewInfo
import com.jetbrains.ide.model.popups.RdModernPreviewInfo
import com.jetbrains.ide.model.popups.RdMultiFileDiffPreviewInfo
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rd.ui.util.RichTextHtmlUtils

private val logger = Logger.getInstance(RdIntentionPreviewInfo::class.java)

/**
 * vFileName is used only by the modern preview branch; the other variants ignore it.
 */
internal fun RdIntentionPreviewInfo?.toInfo(fileType: FileType, vFileName: String? = null): IntentionPreviewInfo? =
  when (val info = this) {
    null -> null
    is RdIntentionPreviewDiffResult -> IntentionPreviewDiffResult(info.diffs.map { it.toDiffInfo(fileType) }.toList(), info.newText)
    is RdHtmlPreviewInfo -> IntentionPreviewInfo.Html(HtmlChunk.raw(info.html))
    is RdCustomDiffPreviewInfo -> info.toCustomDiff(fileType)
    is RdMultiFileDiffPreviewInfo -> IntentionPreviewInfo.MultiFileDiff(info.diffs.map { it.toCustomDiff(fileType) })
    is RdModernPreviewInfo -> info.toModernDiff(fileType, vFileName)
    else -> {
      // Callers get null here, the same result as for a null input, so an unsupported type shows
      // no preview.
      logger.trace("Intention info model is not supported: ${info.javaClass.simpleName}")
      null
    }
  }

private fun RdCustomDiffPreviewInfo.toCustomDiff(fileType: FileType) = IntentionPreviewInfo.CustomDiff(fileType, fileName, originalText, modifiedText, lineNumbers)

private fun RdModernPreviewInfo.toModernDiff(fileType: FileType, vFileName: String? = null): IntentionPreviewInfo.ModernDiff {
  // For each diff, missing highlight lists become empty, and each highlight range becomes a
  // start/end TextRange paired with the attribute key registered for its id.
  val diffInfos = diffs.map {
    val attrHost = TextAttributesRegistrationHost.getInstance()
    val originalInfos = (it.highlightsInOriginal ?: emptyList()).map { range -> Pair(TextRange(range.range.startOffset, range.range.endOffset), attrHost.getTextAttributesKey(range.attributeId)) }
    val modifiedInfos = (it.highlightsInModified ?: emptyList()).map { range -> Pair(TextRange(range.range.startOffset, range.range.endOffset), attrHost.getTextAttributesKey(range.attributeId)) }
    IntentionPreviewInfo.ModernDiff.DiffInfo(it.originalText, originalInfos, it.modifiedText, modifiedInfos, it.fileName, it.filePath, fileType, it.startLineIndex)
  }
  // The highlighting message is escaped into tooltip form, and a null message stays null.
  return IntentionPreviewInfo.ModernDiff(diffInfos, this.highlightingMessage?.let { with(RichTextHtmlUtils) { it.escapeToIdeaTooltip() } }, this.inspectionTitle, vFileName)
}

/**
 * Fragments keep their start and end offsets and only their highlighting type is mapped.
 */
private fun RdDiffInfo.toDiffInfo(fileType: FileType) = IntentionPreviewDiffResult.DiffInfo(fileType, fileText, startLine, length, fragments.map { it.toFragment() })
private fun RdFragment.toFragment() = IntentionPreviewDiffResult.Fragment(this.type.toType(), this.start, this.end)
/**
 * This when has no else branch, so a new RdHighlightingType constant fails compilation until it is
 * mapped here.
 */
private fun RdHighlightingType.toType(): IntentionPreviewDiffResult.HighlightingType =
  when (this) {
    RdHighlightingType.ADDED -> IntentionPreviewDiffResult.HighlightingType.ADDED
    RdHighlightingType.UPDATED -> IntentionPreviewDiffResult.HighlightingType.UPDATED
    RdHighlightingType.DELETED -> IntentionPreviewDiffResult.HighlightingType.DELETED
  }
