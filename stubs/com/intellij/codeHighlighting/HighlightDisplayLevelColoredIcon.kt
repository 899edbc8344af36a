// Plain host stand-in: HighlightDisplayLevelColoredIcon.
package com.intellij.codeHighlighting

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** [icon] painted over a square of its highlighting [color]. */
class HighlightDisplayLevelColoredIcon(val icon: Icon, val color: Color) : Icon by icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = color
        g.fillRect(x + 2, y + 2, iconWidth - 4, iconHeight - 4)
        icon.paintIcon(c, g, x, y)
    }
}
