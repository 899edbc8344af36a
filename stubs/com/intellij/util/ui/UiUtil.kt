// Plain stand-in for the host platform's com.intellij.util.ui (non-icon classes).
package com.intellij.util.ui

import com.intellij.ui.SimpleTextAttributes
import java.awt.*
import java.awt.event.*
import javax.swing.*
import javax.swing.border.*
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

/**
 * Uses the insets as given, whereas the platform's JBEmptyBorder scales them by the screen's scale
 * factor.
 */
open class JBEmptyBorder(top: Int, left: Int, bottom: Int, right: Int) : EmptyBorder(top, left, bottom, right)

object JBUI {
    object Borders {
        fun empty(): Border = JBEmptyBorder(0, 0, 0, 0)
        fun customLine(color: Color): Border = LineBorder(color, 1)
    }

    object CurrentTheme {
        object Focus {
            /**
             * The colours are fixed here, whereas the platform reads these focus colours from the
             * current theme.
             */
            fun errorColor(active: Boolean) = if (active) Color(0xE55765) else Color(0xEBBCBC)
            fun warningColor(active: Boolean) = if (active) Color(0xE2A53A) else Color(0xFFD385)
        }
    }

    object Panels {
        fun simplePanel(content: Component) = JPanel(BorderLayout()).apply { add(content, BorderLayout.CENTER) }
    }
}

object UIUtil {
    const val KEEP_BORDER_SIDES = "KEEP_BORDER_SIDES"

    fun getTooltipSeparatorColor(): Color = UIManager.getColor("Separator.foreground") ?: Color.GRAY
    fun getTreeTextBackground(): Color = UIManager.getColor("Tree.textBackground") ?: Color.WHITE
    fun isDialogRootPane(rootPane: JRootPane) = rootPane.parent is JDialog

    fun addBorder(component: JComponent, border: Border?) {
        if (border != null) component.border = component.border?.let { CompoundBorder(border, it) } ?: border
    }

    /**
     * Builds the whole pre-order list of root and all its descendants at once, where the platform
     * returns a lazy tree traverser.
     */
    fun uiTraverser(root: Component): List<Component> =
        listOf(root) + ((root as? Container)?.components?.flatMap { uiTraverser(it) } ?: emptyList())
}

/** Text shown by a component when it has nothing else to show; keeps its fragments. */
open class StatusText(private val owner: JComponent? = null) {
    class Fragment(val text: String, val attributes: SimpleTextAttributes, val listener: ActionListener?, val secondary: Boolean)

    private val parts = mutableListOf<Fragment>()
    val fragments: List<Fragment> get() = parts
    private val links = mutableListOf<Pair<Rectangle, ActionListener>>()

    init {
        owner?.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (isStatusVisible()) links.firstOrNull { it.first.contains(e.point) }?.second
                    ?.actionPerformed(ActionEvent(owner, ActionEvent.ACTION_PERFORMED, null))
            }
        })
    }

    protected open fun isStatusVisible() = true

    fun clear() = apply { parts.clear(); owner?.repaint() }
    fun setText(text: String) = clear().appendText(text, DEFAULT_ATTRIBUTES, null)
    fun appendText(text: String, attributes: SimpleTextAttributes, listener: ActionListener?) = add(Fragment(text, attributes, listener, false))
    fun appendSecondaryText(text: String, attributes: SimpleTextAttributes, listener: ActionListener?) = add(Fragment(text, attributes, listener, true))
    private fun add(f: Fragment) = apply { parts += f; owner?.repaint() }

    /** Paints the primary line and the secondary line below it, centred in [c]. */
    fun paint(c: Component, g: Graphics) {
        links.clear()
        if (!isStatusVisible()) return
        val fm = g.getFontMetrics(c.font)
        var y = fm.height
        for (line in parts.partition { !it.secondary }.toList()) {
            var x = (c.width - line.sumOf { fm.stringWidth(it.text) }) / 2
            for (f in line) {
                val w = fm.stringWidth(f.text)
                g.font = c.font.deriveFont(f.attributes.fontStyle)
                g.color = f.attributes.fgColor ?: c.foreground
                g.drawString(f.text, x, y + fm.ascent)
                f.listener?.let { links += Rectangle(x, y, w, fm.height) to it }
                x += w
            }
            y += fm.height
        }
    }

    companion object {
        @JvmField val DEFAULT_ATTRIBUTES = SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, Color.GRAY)
        fun getDefaultEmptyText() = "Nothing to show"
    }
}

abstract class ColumnInfo<Item, Aspect>(val name: String) {
    abstract fun valueOf(item: Item): Aspect?
    open fun isCellEditable(item: Item) = false
    open fun setValue(item: Item, value: Aspect) {}
    open fun getRenderer(item: Item): TableCellRenderer? = null
    open fun getEditor(item: Item): TableCellEditor? = null
}
