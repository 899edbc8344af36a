// Plain host stand-in: SVG support. Nothing renders SVG here: an SVG image is a blank
// image of the document's size.
package com.intellij.ui.svg

import java.awt.image.BufferedImage
import java.io.InputStream
import kotlin.math.ceil

/** The size of an SVG document: its root's width and height (16 where missing). */
class ParsedSvgDocument(val width: Float, val height: Float)

data class SvgCacheClassifier(val scale: Float, val isDark: Boolean, val isStroke: Boolean)

fun createJSvgDocument(data: ByteArray): ParsedSvgDocument {
    val root = Regex("<svg\\b[^>]*>").find(String(data))?.value ?: ""
    fun size(name: String) = Regex("\\s$name=\"([\\d.]+)").find(root)?.groupValues?.get(1)?.toFloatOrNull() ?: 16f
    return ParsedSvgDocument(size("width"), size("height"))
}

fun loadSvg(path: String?, stream: InputStream, scale: Float, cacheKey: SvgCacheClassifier?, colorPatcher: ((String) -> String)?): BufferedImage {
    val doc = createJSvgDocument(stream.readAllBytes())
    fun px(v: Float) = ceil(v * scale).toInt().coerceAtLeast(1)
    return BufferedImage(px(doc.width), px(doc.height), BufferedImage.TYPE_INT_ARGB)
}
