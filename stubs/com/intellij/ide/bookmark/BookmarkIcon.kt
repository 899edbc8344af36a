// Plain host stand-in: BookmarkIcon.
package com.intellij.ide.bookmark

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import javax.swing.Icon

/** A 16x16 bookmark box showing its [mnemonic], if any. */
class BookmarkIcon(val mnemonic: String?) : Icon {
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = Color(0xF2C55C)
        g.fillRoundRect(x + 1, y + 1, 14, 14, 4, 4)
        g.color = Color.BLACK
        g.font = Font(Font.DIALOG, Font.BOLD, 11)
        g.drawString(mnemonic ?: return, x + 4, y + 12)
    }
}
