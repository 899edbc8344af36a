// Plain stand-in for the host platform's com.intellij.ui (non-icon classes).
package com.intellij.ui

import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.SimpleTextAttributes.Companion.STYLE_STRIKEOUT
import com.intellij.ui.SimpleTextAttributes.Companion.STYLE_UNDERLINE
import com.intellij.ui.SimpleTextAttributes.Companion.STYLE_WAVED
import net.miginfocom.swing.MigLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.*
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

object ClientProperty {
    fun put(component: JComponent, key: Any, value: Any?) = component.putClientProperty(key, value)
}

object ColorUtil {
    fun toHex(c: Color) = "%02x%02x%02x".format(c.red, c.green, c.blue)
    fun toHtmlColor(c: Color) = "#" + toHex(c)
}

interface ColoredTextContainer {
    fun append(fragment: String, attributes: SimpleTextAttributes)
}

object CommonActionsPanel {
    enum class Buttons(val key: Int) { ADD(KeyEvent.VK_INSERT), REMOVE(KeyEvent.VK_DELETE), EDIT(KeyEvent.VK_ENTER), UP(KeyEvent.VK_UP), DOWN(KeyEvent.VK_DOWN) }

    fun getCommonShortcut(button: Buttons): ShortcutSet = CustomShortcutSet(KeyStroke.getKeyStroke(button.key, InputEvent.ALT_DOWN_MASK))
}

abstract class FilteringTree<N : DefaultMutableTreeNode, U> {
    /** A tree model whose structure can be rebuilt and whose nodes are found by user object. */
    open class SearchTreeModel<N : DefaultMutableTreeNode, U>(root: N) : DefaultTreeModel(root) {
        open fun updateStructure() = reload()

        @Suppress("UNCHECKED_CAST")
        open fun getNode(obj: U?) = (root as DefaultMutableTreeNode).depthFirstEnumeration().toList()
            .firstOrNull { (it as DefaultMutableTreeNode).userObject == obj } as N?
    }
}

/** A color read from [supplier] each time it is used. */
open class JBColor(private val supplier: () -> Color) : Color(0, true) {
    override fun getRGB() = supplier().rgb

    companion object {
        val PanelBackground: Color = JBColor { UIManager.getColor("Panel.background") ?: Color(0xF2F2F2) }
        fun lazy(supplier: () -> Color) = JBColor(supplier)
    }
}

/**
 * Only the Up and Down keys are bound here, while the platform's ScrollingUtil also binds Home,
 * End, Page Up and Page Down.
 */
object ScrollingUtil {
    /** Up on the first row goes to the last one, down on the last row to the first. */
    fun installActions(table: JTable) = listOf(KeyEvent.VK_UP to -1, KeyEvent.VK_DOWN to 1).forEach { (key, step) ->
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, 0), "cycle$step")
        table.actionMap.put("cycle$step", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                val n = table.rowCount
                if (n > 0) TableUtil.selectRows(table, intArrayOf(Math.floorMod(table.selectedRow.coerceAtLeast(-step.coerceAtLeast(0)) + step, n)))
            }
        })
    }
}

class SimpleTextAttributes(val bgColor: Color?, val fgColor: Color?, val waveColor: Color?, val style: Int) {
    constructor(style: Int, fgColor: Color?) : this(null, fgColor, null, style)

    val fontStyle get() = style and 3

    fun toTextAttributes() = TextAttributes(fgColor, bgColor, waveColor, when {
        style and STYLE_STRIKEOUT != 0 -> EffectType.STRIKEOUT
        style and STYLE_WAVED != 0 -> EffectType.WAVE_UNDERSCORE
        style and STYLE_UNDERLINE != 0 -> EffectType.LINE_UNDERSCORE
        style and STYLE_SEARCH_MATCH != 0 -> EffectType.SEARCH_MATCH
        else -> null
    }, fontStyle)

    companion object {
        const val STYLE_PLAIN = 0
        const val STYLE_BOLD = 1
        const val STYLE_STRIKEOUT = 4
        const val STYLE_WAVED = 8
        const val STYLE_UNDERLINE = 16
        const val STYLE_SEARCH_MATCH = 32
        @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
        @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
        // The colour is fixed here, while the platform takes the link foreground from the current
        // theme.
        @JvmField val LINK_PLAIN_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color(0x2470B3))
    }
}

/** Draws its icon followed by the appended fragments, each in its own attributes. */
open class SimpleColoredComponent : JComponent(), ColoredTextContainer {
    val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()
    var icon: Icon? = null
        set(value) { field = value; revalidate(); repaint() }

    init {
        font = UIManager.getFont("Label.font")
        foreground = UIManager.getColor("Label.foreground")
    }

    override fun append(fragment: String, attributes: SimpleTextAttributes) {
        fragments += fragment to attributes
        revalidate()
        repaint()
    }

    private fun fontOf(a: SimpleTextAttributes) = font.deriveFont(a.fontStyle)

    override fun getPreferredSize(): Dimension {
        if (isPreferredSizeSet) return super.getPreferredSize()
        val fms = fragments.map { getFontMetrics(fontOf(it.second)) }
        val w = (icon?.let { it.iconWidth + 4 } ?: 0) + fragments.indices.sumOf { fms[it].stringWidth(fragments[it].first) }
        val h = maxOf(icon?.iconHeight ?: 0, fms.maxOfOrNull { it.height } ?: 0)
        return Dimension(w + insets.left + insets.right, h + insets.top + insets.bottom)
    }

    override fun paintComponent(g: Graphics) {
        if (isOpaque) { g.color = background; g.fillRect(0, 0, width, height) }
        var x = insets.left
        icon?.let { it.paintIcon(this, g, x, (height - it.iconHeight) / 2); x += it.iconWidth + 4 }
        for ((text, a) in fragments) {
            g.font = fontOf(a)
            val fm = g.fontMetrics
            val w = fm.stringWidth(text)
            a.bgColor?.let { g.color = it; g.fillRect(x, 0, w, height) }
            g.color = a.fgColor ?: foreground
            val y = (height - fm.height) / 2 + fm.ascent
            g.drawString(text, x, y)
            // Waved text gets the same straight underline as underlined text here, while the
            // platform's component draws a wavy line for STYLE_WAVED.
            if (a.style and (STYLE_UNDERLINE or STYLE_WAVED) != 0) g.drawLine(x, y + 1, x + w, y + 1)
            if (a.style and STYLE_STRIKEOUT != 0) g.drawLine(x, y - fm.ascent / 3, x + w, y - fm.ascent / 3)
            x += w
        }
    }
}

object TableUtil {
    fun selectRows(table: JTable, rows: IntArray) {
        val valid = rows.filter { it in 0 until table.rowCount }
        table.selectionModel.clearSelection()
        valid.forEach { table.selectionModel.addSelectionInterval(it, it) }
        valid.firstOrNull()?.let { table.scrollRectToVisible(table.getCellRect(it, 0, true)) }
    }
}

/** A title followed by a horizontal line. */
open class TitledSeparator(text: String? = "") : JPanel(MigLayout("insets 0, fillx", "[]5[grow]")) {
    private val label = JLabel(text)
    var text: String?
        get() = label.text
        set(value) { label.text = value }

    init {
        add(label)
        add(JSeparator(), "growx")
    }
}

object UIBundle {
    /**
     * Every key but one comes back unchanged and params are ignored, unlike the platform's
     * UIBundle, which reads the text from its resource bundle and fills in the parameters.
     */
    fun message(key: String, vararg params: Any?) = if (key == "component.with.browse.button.browse.button.tooltip.text") "Browse" else key
}
