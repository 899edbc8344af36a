// Plain host stand-in: intention preview pieces.
package com.intellij.codeInsight.intention.impl.preview

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopup

data class IntentionPreviewDiffResult(val diffs: List<DiffInfo>, val newText: String) : IntentionPreviewInfo {
    enum class HighlightingType { ADDED, UPDATED, DELETED }

    data class Fragment(val type: HighlightingType, val start: Int, val end: Int)

    data class DiffInfo(val fileType: FileType, val fileText: String, val startLine: Int, val length: Int, val fragments: List<Fragment>)
}

/** Holds the preview source of [popup]: [provider] computes an item's preview. */
class PreviewHandler<T : Any>(val project: Project, val popup: ListPopup, val itemClass: Class<T>, val provider: (T) -> IntentionPreviewInfo)
