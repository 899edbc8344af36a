// Plain host stand-in: ColorProgressBar colours.
package com.intellij.openapi.progress.util

import java.awt.Color
import javax.swing.JComponent

class ColorProgressBar : JComponent() {
    companion object {
        /**
         * Fixed colours here; the host's follow the theme.
         */
        @JvmField val RED = Color(0xE0, 0x44, 0x44)
        @JvmField val YELLOW = Color(0xE8, 0xB2, 0x2E)
        @JvmField val GREEN = Color(0x4C, 0xA8, 0x4C)
    }
}
