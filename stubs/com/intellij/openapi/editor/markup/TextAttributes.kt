// Plain host stand-in: TextAttributes.
package com.intellij.openapi.editor.markup

import java.awt.Color
import java.awt.Font

enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, STRIKEOUT, SEARCH_MATCH }

data class TextAttributes(
    var foregroundColor: Color? = null,
    var backgroundColor: Color? = null,
    var effectColor: Color? = null,
    var effectType: EffectType? = null,
    var fontType: Int = Font.PLAIN,
)
