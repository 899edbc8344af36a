// Plain host stand-in: intention preview infos.
package com.intellij.codeInsight.intention.preview

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.HtmlChunk

interface IntentionPreviewInfo {
    data class Html(val content: HtmlChunk) : IntentionPreviewInfo

    data class CustomDiff(
        val fileType: FileType, val fileName: String?, val originalText: String, val modifiedText: String,
        val showLineNumbers: Boolean,
    ) : IntentionPreviewInfo

    data class MultiFileDiff(val diffs: List<CustomDiff>) : IntentionPreviewInfo

    data class ModernDiff(
        val diffInfos: List<DiffInfo>, val highlightingMessage: String?, val inspectionTitle: String?, val fileName: String?,
    ) : IntentionPreviewInfo {
        data class DiffInfo(
            val originalText: String, val originalHighlights: List<Pair<TextRange, TextAttributesKey?>>,
            val modifiedText: String, val modifiedHighlights: List<Pair<TextRange, TextAttributesKey?>>,
            val fileName: String?, val filePath: String?, val fileType: FileType, val startLineIndex: Int,
        )
    }

    companion object {
        @JvmField val EMPTY: IntentionPreviewInfo = object : IntentionPreviewInfo {
            override fun toString() = "EMPTY"
        }
    }
}
