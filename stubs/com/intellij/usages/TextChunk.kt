// Plain host stand-in: TextChunk.
package com.intellij.usages

import com.intellij.openapi.editor.markup.TextAttributes

class TextChunk(val attributes: TextAttributes, val text: String) {
    override fun toString() = text
}
