// Plain host stand-in: icon helpers of com.intellij.util.
package com.intellij.util

import java.awt.*
import javax.swing.Icon

/** The [crop] area of [sourceIcon]. */
class CropIcon(val sourceIcon: Icon, val crop: Rectangle) : Icon {
    override fun getIconWidth() = crop.width
    override fun getIconHeight() = crop.height
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create(x, y, crop.width, crop.height)
        sourceIcon.paintIcon(c, g2, -crop.x, -crop.y)
        g2.dispose()
    }
}

object IconUtil {
    fun scale(icon: Icon, ancestor: Component?, scale: Float): Icon = object : Icon {
        override fun getIconWidth() = (icon.iconWidth * scale).toInt()
        override fun getIconHeight() = (icon.iconHeight * scale).toInt()
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g.create() as Graphics2D
            g2.translate(x, y)
            g2.scale(scale.toDouble(), scale.toDouble())
            icon.paintIcon(c ?: ancestor, g2, 0, 0)
            g2.dispose()
        }
    }
}
