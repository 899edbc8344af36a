// Plain host stand-in: IndicatorIcon.
package com.intellij.execution.runners

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** [baseIcon] with an indicator dot of [indicatorColor] at its bottom right. */
class IndicatorIcon(val baseIcon: Icon?, private val width: Int, private val height: Int, val indicatorColor: Color) : Icon {
    override fun getIconWidth() = width
    override fun getIconHeight() = height
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        baseIcon?.paintIcon(c, g, x, y)
        g.color = indicatorColor
        g.fillOval(x + width * 5 / 8, y + height * 5 / 8, width * 3 / 8, height * 3 / 8)
    }
}
