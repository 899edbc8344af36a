// Plain host stand-in: file types; only plain text is known.
package com.intellij.openapi.fileTypes

interface FileType {
    val name: String
}

class FileTypeManager {
    private val plainText = object : FileType {
        override val name = "PLAIN_TEXT"
    }

    fun findFileTypeByName(name: String): FileType? = plainText.takeIf { it.name == name }

    companion object {
        private val instance = FileTypeManager()
        fun getInstance() = instance
    }
}
