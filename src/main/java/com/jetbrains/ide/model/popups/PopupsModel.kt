/*
 * Declares plain value types for intention previews. An abstract base has subclasses for HTML,
 * line diffs with typed fragments, custom and multi-file diffs, and a modern form that adds
 * highlight ranges, an optional message and a title. Every type here except the abstract base is a
 * data class, so its instances compare by value.
 */
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.ide.model.RichAttributedTextModel

/** Intention preview models, sent by the backend and turned into platform preview infos. */
abstract class RdIntentionPreviewInfo

/**
 * Pairs a possibly null preview with a file type string; unlike the classes below, it is not
 * itself a preview info.
 */
data class RdIntentionPreviewInfoStringFileType(val previewInfo: RdIntentionPreviewInfo?, val fileType: String)

data class RdHtmlPreviewInfo(val html: String) : RdIntentionPreviewInfo()

enum class RdHighlightingType { ADDED, UPDATED, DELETED }

data class RdFragment(val type: RdHighlightingType, val start: Int, val end: Int)

data class RdDiffInfo(val fileText: String, val startLine: Int, val length: Int, val fragments: List<RdFragment>)

data class RdIntentionPreviewDiffResult(val diffs: List<RdDiffInfo>, val newText: String) : RdIntentionPreviewInfo()

data class RdCustomDiffPreviewInfo(
  val fileName: String?,
  val originalText: String,
  val modifiedText: String,
  val lineNumbers: Boolean
) : RdIntentionPreviewInfo()

data class RdMultiFileDiffPreviewInfo(val diffs: List<RdCustomDiffPreviewInfo>) : RdIntentionPreviewInfo()

data class RdTextRange(val startOffset: Int, val endOffset: Int)

/** A highlighted range; [attributeId] names registered text attributes. */
data class RdHighlightRange(val range: RdTextRange, val attributeId: String)

/**
 * Not a preview info on its own; it is the element type of RdModernPreviewInfo.diffs, and both
 * highlight lists may be null.
 */
data class RdModernDiffPreviewInfo(
  val originalText: String,
  val highlightsInOriginal: List<RdHighlightRange>?,
  val modifiedText: String,
  val highlightsInModified: List<RdHighlightRange>?,
  val fileName: String?,
  val filePath: String?,
  val startLineIndex: Int
)

data class RdModernPreviewInfo(
  val diffs: List<RdModernDiffPreviewInfo>,
  val highlightingMessage: RichAttributedTextModel?,
  val inspectionTitle: String?
) : RdIntentionPreviewInfo()
