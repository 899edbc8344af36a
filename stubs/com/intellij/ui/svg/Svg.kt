// Plain host stand-in: SVG support. Documents are parsed and rendered by the served jsvg package.
package com.intellij.ui.svg

import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.IOException
import java.io.InputStream
import kotlin.math.ceil

/** The size of an SVG document, as the renderer reports it. */
class ParsedSvgDocument(val width: Float, val height: Float)

data class SvgCacheClassifier(val scale: Float, val isDark: Boolean, val isStroke: Boolean)

/** Parses [data]; throws [IOException] when it is not an SVG document. */
private fun parse(data: ByteArray): SVGDocument =
    SVGLoader().load(data.inputStream(), null, LoaderContext.createDefault()) ?: throw IOException("Not an SVG document")

fun createJSvgDocument(data: ByteArray): ParsedSvgDocument =
    parse(data).size().let { ParsedSvgDocument(it.width, it.height) }

/** Each colour value of the document's text (fill, stroke and the like) passes through [colorPatcher] before parsing. */
fun loadSvg(path: String?, stream: InputStream, scale: Float, cacheKey: SvgCacheClassifier?, colorPatcher: ((String) -> String)?): BufferedImage {
    // The path and cache key are ignored, so nothing is cached here, unlike the host.
    var data = stream.readAllBytes()
    if (colorPatcher != null) {
        data = Regex("""((?:fill|stroke|stop-color|flood-color|color)\s*(?:=\s*["']|:\s*))([^"';]+)""")
            .replace(String(data)) { it.groupValues[1] + colorPatcher(it.groupValues[2]) }.toByteArray()
    }
    val doc = parse(data)
    fun px(v: Float) = ceil(v * scale).toInt().coerceAtLeast(1)
    val size = doc.size()
    return BufferedImage(px(size.width), px(size.height), BufferedImage.TYPE_INT_ARGB).also {
        val g = it.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.scale(scale.toDouble(), scale.toDouble())
        doc.render(null, g)
        g.dispose()
    }
}
