// Plain host stand-in: FileDocumentManager: no document has a file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

class FileDocumentManager {
    fun getFile(document: Document): VirtualFile? = null

    companion object {
        private val instance = FileDocumentManager()
        fun getInstance() = instance
    }
}
