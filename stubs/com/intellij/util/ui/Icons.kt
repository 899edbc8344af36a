// Plain host stand-in: icon classes of com.intellij.util.ui.
package com.intellij.util.ui

import com.intellij.ui.paint.PaintUtil
import com.intellij.ui.scale.ScaleContext
import java.awt.*
import java.awt.image.BufferedImage
import javax.swing.Icon
import kotlin.math.roundToInt

open class EmptyIcon(private val width: Int, private val height: Int = width) : Icon {
    override fun getIconWidth() = width
    override fun getIconHeight() = height
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
}

/** A rectangle filled with [iconColor]. */
open class ColorIcon(private val width: Int, private val height: Int, val iconColor: Color) : Icon {
    override fun getIconWidth() = width
    override fun getIconHeight() = height
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = iconColor
        g.fillRect(x, y, width, height)
    }
}

object CheckboxIcon {
    /** A colour square with a check mark when [isSelected]. */
    class WithColor(val size: Int, color: Color, val isSelected: Boolean) : ColorIcon(size, size, color) {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            super.paintIcon(c, g, x, y)
            if (!isSelected) return
            g.color = Color.WHITE
            g.drawPolyline(intArrayOf(x + size / 4, x + size / 2 - 1, x + size * 3 / 4), intArrayOf(y + size / 2, y + size * 3 / 4 - 1, y + size / 4), 3)
        }
    }
}

/** A circle with the first letter of [avatarName]. */
class AvatarIcon(val targetSize: Int, val avatarName: String) : Icon {
    override fun getIconWidth() = targetSize
    override fun getIconHeight() = targetSize
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = Color.GRAY
        g.fillOval(x, y, targetSize, targetSize)
        g.color = Color.WHITE
        g.drawString(avatarName.take(1).uppercase(), x + targetSize / 3, y + targetSize * 3 / 4)
    }
}

abstract class JBHiDpiScalableIcon : Icon

object ImageUtil {
    /**
     * Ignores ctx and rm and returns a plain BufferedImage of the rounded size, at least 1 by 1,
     * whereas the platform's ImageUtil returns an image scaled by the context's pixel scale.
     */
    fun createImage(ctx: ScaleContext, width: Double, height: Double, type: Int, rm: PaintUtil.RoundingMode) =
        BufferedImage(width.roundToInt().coerceAtLeast(1), height.roundToInt().coerceAtLeast(1), type)
}
