// Plain host stand-in: ProjectFileIcon.
package com.intellij.ide

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** A file [icon] underlined with its project [color], if any. */
class ProjectFileIcon(val icon: Icon, val color: Color?) : Icon by icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        icon.paintIcon(c, g, x, y)
        g.color = color ?: return
        g.fillRect(x, y + iconHeight - 2, iconWidth, 2)
    }
}
