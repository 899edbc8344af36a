// Plain host stand-in: editor colours: the scheme gives each key its default.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

data class ColorKey(val externalName: String, val defaultColor: Color? = null)

data class TextAttributesKey(val externalName: String, val defaultAttributes: TextAttributes? = null)

enum class EditorFontType { PLAIN, BOLD, ITALIC }

class EditorColorsScheme {
    /**
     * This always returns the key's default, while a platform scheme returns its own colour for
     * the key first.
     */
    fun getColor(key: ColorKey): Color? = key.defaultColor
}

class EditorColorsManager {
    private val scheme = EditorColorsScheme()
    fun getGlobalScheme() = scheme

    companion object {
        private val instance = EditorColorsManager()
        fun getInstance() = instance
    }
}
