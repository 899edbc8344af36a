/*
 * Round-trips Swing icons through the protocol icon models. ProtocolIconModelRegistry turns an
 * icon into a model, fromModel turns it back, and pixels() compares the two renderings. The tests
 * also pin which conversion wins when an icon fits more than one kind. They also check how a
 * RetrievableIcon whose reported size differs from the icon it wraps becomes a sized model under
 * UI scaling.
 */
package com.jetbrains.rd.ui.icons

import com.intellij.codeHighlighting.HighlightDisplayLevelColoredIcon
import com.intellij.execution.runners.IndicatorIcon
import com.intellij.ide.ProjectFileIcon
import com.intellij.ide.bookmark.BookmarkIcon
import com.intellij.openapi.util.DummyIcon
import com.intellij.ui.*
import com.intellij.ui.icons.IconWithAutoOverlay
import com.intellij.ui.icons.RowIcon
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.CropIcon
import com.intellij.util.ui.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ui.icons.converters.HiDpiScaledIcon
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Rectangle
import java.awt.image.BufferedImage
import javax.swing.Icon

/**
 * Paints the icon into an ARGB image of its size times scale, truncated, and returns the pixels
 * row by row; an 8 × 8 icon at scale 2.0 gives 256 values.
 */
fun pixels(icon: Icon, scale: Double = 1.0): List<Int> {
    val img = BufferedImage((icon.iconWidth * scale).toInt(), (icon.iconHeight * scale).toInt(), BufferedImage.TYPE_INT_ARGB)
    img.createGraphics().apply { scale(scale, scale); icon.paintIcon(null, this, 0, 0); dispose() }
    return img.getRGB(0, 0, img.width, img.height, null, 0, img.width).toList()
}

class IconConverterTest {
    private val c = ColorIcon(8, 8, Color(10, 20, 30, 200))
    private fun model(icon: Icon) = ProtocolIconModelRegistry().createModel(icon)
    /**
     * Reports w × h from an EmptyIcon while retrieveIcon hands back d.
     */
    private fun retrievable(w: Int, h: Int, d: Icon) = object : RetrievableIcon, Icon by EmptyIcon(w, h) { override fun retrieveIcon() = d }

    @Test
    fun eachIconKindTurnsIntoItsModelAndBack() {
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(BufferedImage(4, 4, 2).apply { setRGB(1, 1, -1) }, "png", it) }
        for (icon in listOf(CheckboxIcon.WithColor(14, Color.RED, true), c, HighlightDisplayLevelColoredIcon(c, Color.RED),
            RowIcon(c, null, EmptyIcon(3)), IconWithAutoOverlay(c, BookmarkIcon("2")), LayeredIcon(c, null), BookmarkIcon("1"),
            IndicatorIcon(c, 12, 12, Color.GREEN), com.intellij.ui.icons.TextIcon("ab", 11f), TextIcon("new", Color.RED, Color.BLUE),
            EmptyIcon(3, 5), OffsetIcon(4, c), HiDpiScaledIcon(png.toByteArray(), 4, 4), CropIcon(c, Rectangle(1, 2, 5, 6)),
            BadgeIcon(c, Color.RED), AvatarIcon(24, "jo"), ProjectFileIcon(c, Color.RED), DummyIcon("a.svg"), SizedIcon(c, 20, 20))) {
            // The restored icon must have the same class and paint the same pixels as the
            // original.
            val back = model(icon)!!.fromModel()
            assertEquals(icon.javaClass, back.javaClass)
            assertEquals(pixels(icon), pixels(back), icon.javaClass.name)
        }
        // The default animated icon comes back as the same singleton instance.
        assertSame(AnimatedIcon.Default.INSTANCE, model(AnimatedIcon.Default.INSTANCE)!!.fromModel())
        // A delegating wrapper of an unknown class gives no model, and a bare IconModel gives no
        // icon.
        assertNull(model(object : Icon by c {}))
        assertNull(ProtocolIconRegistry().createIcon(object : IconModel() {}))
    }

    @Test
    fun branchOrder() {
        // A checkbox colour icon maps to its own model with red as RgbColor(255, 0, 0).
        assertEquals(CheckboxColorIconModel(RgbColor(255, 0, 0), 14, false), model(CheckboxIcon.WithColor(14, Color.RED, false)))
        // the retrievable fallback would give the base model alone, as the height is the same
        assertEquals(SizedIconModel(12, 8, model(c)!!), model(SizedIcon(c, 12, 8)))
    }

    @Test
    fun retrievableHeightPatch() {
        // With user scale 2, the 32 × 43 wrapper around the 8 × 8 icon becomes SizedIconModel(16,
        // 21), both sizes divided by 2 and 43 / 2 truncated.
        JBUIScale.userScale = 2f
        try {
            assertEquals(SizedIconModel(16, 21, model(c)!!), model(retrievable(32, 43, c)))
            // When the reported height equals the wrapped height of 8, only the base model is
            // given, even though the widths differ.
            assertEquals(model(c), model(retrievable(32, 8, c)))
            assertNull(model(retrievable(32, 43, object : Icon by c {})))
        } finally {
            // Restores the default scale so later tests paint at 1.
            JBUIScale.userScale = 1f
        }
    }
}
