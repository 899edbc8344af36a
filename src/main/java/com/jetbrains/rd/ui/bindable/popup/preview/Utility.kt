/*
 * Connects popup list lines to intention previews fetched from a suspending provider.
 * installPreview does nothing without a project. Otherwise it builds a PreviewHandler over the
 * popup whose lookups go through lookupPreview, and hands that handler to a listener closure added
 * to the popup. All lookups for one popup share a single concurrent cache, so once a line's
 * preview has been stored it is reused instead of being requested again.
 */
package com.jetbrains.rd.ui.bindable.popup.preview

import com.intellij.codeInsight.intention.impl.preview.PreviewHandler
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopup
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfoStringFileType
import com.jetbrains.rd.ide.model.BeListPopupLine
import com.jetbrains.rd.util.concurrentMapOf

object Utility {
    fun convertToInfo(
        info: RdIntentionPreviewInfo?,
        fileType: FileType,
        editorFileName: String? = null,
    ): IntentionPreviewInfo? {
        // Returns null when info is null; otherwise it delegates to toInfo with the given file
        // type and optional editor file name.
        return info?.toInfo(fileType, editorFileName)
    }

    fun <T: BeListPopupLine> installPreview(project: Project?,
                                            listPopup: ListPopup,
                                            clazz: Class<T>,
                                            previewProvider: suspend (T) -> RdIntentionPreviewInfoStringFileType?) {
        if (project == null) return
        // The cache is created per call, so cached previews belong to this popup's handler only.
        val cache = concurrentMapOf<BeListPopupLine, IntentionPreviewInfo>()
        // The handler accepts every BeListPopupLine; narrowing to T is done in lookupPreview.
        val previewHandler = PreviewHandler(project, listPopup, BeListPopupLine::class.java) {
            lookupPreview(
                clazz,
                cache,
                previewProvider,
                it
            )
        }
        listPopup.addListener(UtilityInstallPreviewClosure(previewHandler))
    }

    private fun <T: BeListPopupLine> lookupPreview(clazz: Class<T>,
                                                      cache: MutableMap<BeListPopupLine, IntentionPreviewInfo>,
                                                      previewProvider: suspend (T) -> RdIntentionPreviewInfoStringFileType?,
                                                      item: BeListPopupLine): IntentionPreviewInfo {
        // Lines of other subclasses get the empty preview and are never cached.
        if (!clazz.isInstance(item)) {
            return IntentionPreviewInfo.EMPTY
        }
        val previewInfo = cache[item]
        if (previewInfo != null) return previewInfo
        // Blocks the caller until the suspending provider finishes, while staying cancellable. A
        // null from the provider, or an unknown file type name, yields EMPTY without caching, so
        // that line is requested again next time. A conversion that returns null is cached as
        // EMPTY.
        return runBlockingCancellable {
            val providedInfo = previewProvider(clazz.cast(item)) ?: return@runBlockingCancellable IntentionPreviewInfo.EMPTY
            val fileType = FileTypeManager.getInstance().findFileTypeByName(providedInfo.fileType) ?: return@runBlockingCancellable IntentionPreviewInfo.EMPTY
            return@runBlockingCancellable (providedInfo.previewInfo.toInfo(fileType) ?: IntentionPreviewInfo.EMPTY).also { cache[item] = it }
        }
    }
}
