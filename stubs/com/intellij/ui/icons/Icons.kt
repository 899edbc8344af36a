// Plain host stand-in: com.intellij.ui.icons: composite icons and image loading.
package com.intellij.ui.icons

import com.intellij.ui.scale.DerivedScaleType.PIX_SCALE
import com.intellij.ui.scale.ScaleContext
import com.intellij.ui.svg.ParsedSvgDocument
import java.awt.*
import java.awt.image.*
import java.io.InputStream
import java.net.URL
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon
import kotlin.math.roundToInt

open class RowIcon(vararg icons: Icon?) : Icon {
    val allIcons: List<Icon?> = icons.toList()
    override fun getIconWidth() = allIcons.sumOf { it?.iconWidth ?: 0 }
    override fun getIconHeight() = allIcons.maxOfOrNull { it?.iconHeight ?: 0 } ?: 0
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        var dx = x
        for (icon in allIcons.filterNotNull()) {
            icon.paintIcon(c, g, dx, y + (iconHeight - icon.iconHeight) / 2)
            dx += icon.iconWidth
        }
    }
}

class IconWithAutoOverlay(val base: Icon, val overlay: Icon) : Icon by base {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        base.paintIcon(c, g, x, y)
        overlay.paintIcon(c, g, x, y)
    }
}

class TextIcon(val text: String, val fontSize: Float) : Icon {
    /**
     * The width is estimated at 0.6 of the font size per character, in a fixed monospaced font,
     * rather than measured, so it only roughly fits the drawn text, unlike the platform's
     * TextIcon, which sizes itself from font metrics.
     */
    override fun getIconWidth() = (fontSize * 0.6f * text.length).toInt()
    override fun getIconHeight() = fontSize.toInt() + 2
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = c?.foreground ?: Color.BLACK
        g.font = Font(Font.MONOSPACED, Font.PLAIN, 1).deriveFont(fontSize)
        g.drawString(text, x, y + fontSize.toInt())
    }
}

class IconTransform(val isDark: Boolean = false)

class LoadIconParameters(
    val filters: List<ImageFilter> = emptyList(),
    val isDark: Boolean = false,
    val isStroke: Boolean = false,
    val colorPatcher: ((String) -> String)? = null,
)

interface ImageDataLoaderDescriptor

object EmptyImageDataLoaderDescriptor : ImageDataLoaderDescriptor

/** Its getters also read as properties (`path`, `coords`, `flags`) in implementations, as on the host. */
interface ImageDataLoader {
    val url: URL? get() = null
    val modificationCount: Int get() = 0
    fun loadImage(parameters: LoadIconParameters, scaleContext: ScaleContext): Image?
    fun loadSvgDocument(parameters: LoadIconParameters, scaleContext: ScaleContext): ParsedSvgDocument? = null
    fun getPath(): String?
    fun getCoords(): Pair<String, ClassLoader>? = null
    fun getFlags(): Int = 0
    fun patch(transform: IconTransform): ImageDataLoader? = null
    fun isMyClassLoader(classLoader: ClassLoader): Boolean = false
    fun serializeToByteArray(): ImageDataLoaderDescriptor? = null

    val ImageDataLoader.path: String? get() = getPath()
    val ImageDataLoader.coords: Pair<String, ClassLoader>? get() = getCoords()
    val ImageDataLoader.flags: Int get() = getFlags()
}

/** [pathTransform] maps (path without extension, extension) to the candidate file's path. */
class ImageDescriptor(val pathTransform: (String, String) -> String, val scale: Float, val isSvg: Boolean)

/**
 * Candidate files, best first: SVG "name@WxH" then "name"; raster "name@2x" (pixel scale above 1) then
 * "name". Each with its "_stroke"/"_dark" variant first when asked for.
 */
fun createImageDescriptorTransformListWithSizeSpecialization(
    path: String, isDark: Boolean, isStroke: Boolean, scaleContext: ScaleContext, width: Int, height: Int,
): List<ImageDescriptor> {
    val pix = scaleContext.getScale(PIX_SCALE).toFloat()
    val svg = path.substringAfterLast('/').substringAfterLast('.', "svg").equals("svg", true)
    val suffixes = listOfNotNull("_stroke".takeIf { isStroke }, "_dark".takeIf { isDark }, "")
    fun d(infix: String, scale: Float) = suffixes.map { s -> ImageDescriptor({ p, e -> "$p$infix$s.$e" }, scale, svg) }
    return when {
        svg -> (if (width > 0 && height > 0) d("@${width}x$height", pix) else emptyList()) + d("", pix)
        pix > 1f -> d("@2x", 2f) + d("", 1f)
        else -> d("", 1f)
    }
}

fun loadRasterImage(stream: InputStream): BufferedImage? = ImageIO.read(stream)

/** Applies [filters]; if [isUpScaleNeeded], resizes from [imageScale] to the context's pixel scale. */
fun convertImage(image: Image, filters: List<ImageFilter>, scaleContext: ScaleContext, isUpScaleNeeded: Boolean, imageScale: Float): Image {
    val img = filters.fold(image) { i, f -> ImageIcon(Toolkit.getDefaultToolkit().createImage(FilteredImageSource(i.source, f))).image }
    val k = scaleContext.getScale(PIX_SCALE) / imageScale
    if (!isUpScaleNeeded || k == 1.0) return img
    val w = (img.getWidth(null) * k).roundToInt().coerceAtLeast(1)
    val h = (img.getHeight(null) * k).roundToInt().coerceAtLeast(1)
    return BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { it.createGraphics().drawImage(img, 0, 0, w, h, null) }
}
