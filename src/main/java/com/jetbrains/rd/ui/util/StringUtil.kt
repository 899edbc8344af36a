/*
 * Extension helpers for tooltip HTML: escaping and wrapping through XmlStringUtil, newline to <br>
 * conversion, and a display name for a document.
 */
package com.jetbrains.rd.ui.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.xml.util.XmlStringUtil

fun String.escapeString() = XmlStringUtil.escapeString(this)

fun String.wrapInHtml(): String {
    return XmlStringUtil.wrapInHtml(this)
}

fun String.escapeNewLines(): String {
    // "\r\n" is replaced first so that no stray "\r" remains.
    return replace("\r\n", "<br>").replace("\n", "<br>")
}

fun Document.presentableName(): String {
    val documentManager = FileDocumentManager.getInstance()

    val file = documentManager.getFile(this)
    return file?.presentableName ?: "IN_MEMORY_DOCUMENT"
}
