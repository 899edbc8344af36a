// Plain host stand-in: com.intellij.openapi.util.text.
package com.intellij.openapi.util.text

class HtmlChunk private constructor(private val html: String) {
    override fun toString() = html

    companion object {
        fun raw(html: String) = HtmlChunk(html)
    }
}

object StringUtil {
    fun escapeXmlEntities(text: String): String = buildString {
        for (c in text) append(
            when (c) {
                '<' -> "&lt;"
                '>' -> "&gt;"
                '&' -> "&amp;"
                '"' -> "&quot;"
                '\'' -> "&#39;"
                else -> c
            }
        )
    }
}

/** A text with the index of its mnemonic character, -1 for none. */
class TextWithMnemonic private constructor(val text: String, val mnemonicIndex: Int) {
    fun withMnemonicIndex(index: Int) = TextWithMnemonic(text, index)
    override fun toString() = text

    companion object {
        fun fromPlainText(text: String?) = TextWithMnemonic(text ?: "", -1)
    }
}
