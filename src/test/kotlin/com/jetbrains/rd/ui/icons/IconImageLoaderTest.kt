/*
 * Checks how protocol icon models become images. Sources are picked by pixel scale, and SVG
 * sources render and accept a colour patcher. ProtocolImageDataLoader prefers a local loader,
 * falls back to protocol bytes, skips bad candidates, and adds 2 to the flags it reports. The
 * fixtures build solid PNGs in memory. `loader` wires a ProtocolImageDataLoader to an optional
 * local loader and a list of sources.
 */
package com.jetbrains.rd.ui.icons

import com.intellij.ui.icons.*
import com.intellij.ui.scale.ScaleContext
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ui.icons.converters.ProtocolImageDataLoader
import com.jetbrains.rd.ui.icons.converters.ProtocolImageIcon
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO

class IconImageLoaderTest {
    private fun png(c: Color, size: Int) = ByteArrayOutputStream().also {
        // Type 2 is BufferedImage.TYPE_INT_ARGB, and the whole square is filled, so every pixel
        // equals c.
        ImageIO.write(BufferedImage(size, size, 2).apply { createGraphics().apply { color = c; fillRect(0, 0, size, size) } }, "png", it)
    }.toByteArray()

    private val red = IconSource("i/a.png", png(Color.RED, 16))
    private val blue = IconSource("i/a@2x.png", png(Color.BLUE, 32))

    /**
     * Returns a fixed image and flags; patch ORs in 8, so a test can see that the patched loader
     * was used.
     */
    private class Local(val img: Image?, val f: Int) : ImageDataLoader {
        override fun loadImage(parameters: LoadIconParameters, scaleContext: ScaleContext) = img
        override fun getPath() = "local"
        override fun getFlags() = f
        override fun patch(transform: IconTransform): ImageDataLoader = Local(img, f or 8)
    }

    /**
     * With no sources the reference holds null, and null entries are dropped from the list.
     */
    private fun loader(local: ImageDataLoader?, vararg s: IconSource?) = ProtocolImageDataLoader(ImageIconModelId("i/a.png"),
        AtomicReference(s.takeIf { it.isNotEmpty() }?.let { ImageIconSources("i/a.png", it.filterNotNull()) }), local, 16, 16, 2)

    private fun ProtocolImageDataLoader.load(scale: Double) = loadImage(LoadIconParameters(), ScaleContext(scale)) as BufferedImage

    @Test
    fun imageModelLoadsThePathForThePixelScale() {
        val icon = ImageIconModel(ImageIconModelId("i/a.png"), 16, 16, ImageIconSources("i/a.png", listOf(red, blue))).fromModel()
        // 256 pixels is 16x16 at scale 1; at scale 2 the 1024 (32x32) pixels come from the blue
        // @2x source.
        assertEquals(List(256) { Color.RED.rgb }, pixels(icon))
        assertEquals(List(1024) { Color.BLUE.rgb }, pixels(icon, 2.0))
    }

    @Test
    fun svgSourcesRender() {
        val svg = "<svg width='16' height='16'><rect width='16' height='16' fill='#f00'/></svg>".toByteArray()
        // a .svg candidate that holds no SVG is skipped for the next one
        val sources = ImageIconSources("i/s.svg", listOf(IconSource("i/s@16x16.svg", byteArrayOf(1)), IconSource("i/s.svg", svg)))
        val icon = ImageIconModel(ImageIconModelId("i/s.svg"), 16, 16, sources).fromModel() as ProtocolImageIcon
        assertEquals(List(256) { Color.RED.rgb }, pixels(icon))
        assertEquals(List(1024) { Color.RED.rgb }, pixels(icon, 2.0))
        // 16 px times scale 2.
        assertEquals(32, icon.loader.load(2.0).width)
        // The patcher rewrites fill #f00 to #00f before rendering, so the centre pixel turns blue.
        val blue = icon.loader.loadImage(LoadIconParameters(colorPatcher = { if (it == "#f00") "#00f" else it }), ScaleContext(1.0))
        assertEquals(Color.BLUE.rgb, (blue as BufferedImage).getRGB(8, 8))
    }

    @Test
    fun fallbacks() {
        val green = BufferedImage(4, 4, 2)
        // An image from the local loader wins, and the very same instance is returned.
        assertSame(green, loader(Local(green, 0), red).load(1.0))
        // A local loader that returns null falls through to the red protocol source.
        assertEquals(Color.RED.rgb, loader(Local(null, 0), red).load(1.0).getRGB(3, 3))
        // With neither a local loader nor sources, scale 2 still yields 16 x 2 = 32 px on each
        // side.
        loader(null).load(2.0).let { assertEquals(32 to 32, it.width to it.height) }
        // an unreadable, broken or empty @2x source is skipped; the 1x image is scaled up
        for (bad in listOf(byteArrayOf(1, 2), blue.body!!.copyOf(60), null).map { IconSource(blue.path, it) })
            // The 1x red image is scaled to 32 px, and the far corner (31, 31) is still red.
            loader(null, bad, red).load(2.0).let { assertEquals(listOf(32, Color.RED.rgb), listOf(it.width, it.getRGB(31, 31))) }
        // The local flags 5 come back as 7: 5 or 2.
        assertEquals(7, loader(Local(null, 5), red).getFlags())
        assertNull(loader(null, red).patch(IconTransform()))
        // Local.patch turns 0 into 8, and the loader reports 8 or 2 = 10.
        assertEquals(10, loader(Local(null, 0), red).patch(IconTransform())!!.getFlags())
    }
}
