// Plain host stand-in: icon classes of com.intellij.ui.
package com.intellij.ui

import com.intellij.openapi.util.DummyIcon
import java.awt.*
import javax.swing.Icon

interface RetrievableIcon : Icon {
    fun retrieveIcon(): Icon
}

interface DeferredIcon : Icon {
    val baseIcon: Icon
}

open class LayeredIcon(vararg layers: Icon?) : Icon {
    val allLayers: List<Icon?> = layers.toList()
    override fun getIconWidth() = allLayers.maxOfOrNull { it?.iconWidth ?: 0 } ?: 0
    override fun getIconHeight() = allLayers.maxOfOrNull { it?.iconHeight ?: 0 } ?: 0
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = allLayers.forEach { it?.paintIcon(c, g, x, y) }
}

/** [icon] centred in a box of the given size. */
class SizedIcon(private val icon: Icon?, val sizedWidth: Int, val sizedHeight: Int) : RetrievableIcon {
    override fun retrieveIcon() = icon ?: com.intellij.util.ui.EmptyIcon(sizedWidth, sizedHeight)
    override fun getIconWidth() = sizedWidth
    override fun getIconHeight() = sizedHeight
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) =
        retrieveIcon().let { it.paintIcon(c, g, x + (sizedWidth - it.iconWidth) / 2, y + (sizedHeight - it.iconHeight) / 2) }
}

class OffsetIcon(val offset: Int, val icon: Icon) : Icon {
    override fun getIconWidth() = offset + icon.iconWidth
    override fun getIconHeight() = icon.iconHeight
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = icon.paintIcon(c, g, x + offset, y)
}

/** [icon] with a dot of [color] at its top right. */
class BadgeIcon(val icon: Icon, val color: Color) : Icon by icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        icon.paintIcon(c, g, x, y)
        g.color = color
        g.fillOval(x + iconWidth - 6, y, 6, 6)
    }
}

/** A badge: [text] in [foreground] on [background]. */
class TextIcon(val text: String, val foreground: Color, val background: Color) : Icon {
    override fun getIconWidth() = 6 * text.length + 4
    override fun getIconHeight() = 14
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = background
        g.fillRoundRect(x, y, iconWidth, iconHeight, 6, 6)
        g.color = foreground
        g.font = Font(Font.MONOSPACED, Font.PLAIN, 10)
        g.drawString(text, x + 2, y + 11)
    }
}

/** A 16x16 spinner; it repaints its component while shown. */
open class AnimatedIcon : Icon {
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = Color.GRAY
        g.fillArc(x + 2, y + 2, 12, 12, (System.currentTimeMillis() / 125 % 8).toInt() * -45, 90)
        c?.repaint(125)
    }

    /**
     * INSTANCE is a grey arc turned by the clock, not the platform's spinner frames.
     */
    class Default : AnimatedIcon() {
        companion object {
            @JvmField val INSTANCE = Default()
        }
    }
}

class IconManager {
    /** Host icons are not available: a blank icon whose string form is [path]. */
    fun getIcon(path: String, classLoader: ClassLoader): Icon = DummyIcon(path)

    companion object {
        private val instance = IconManager()
        fun getInstance() = instance
    }
}
