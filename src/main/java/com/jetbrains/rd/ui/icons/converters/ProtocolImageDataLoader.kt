/*
 * Supplies icon images by first asking an optional local loader and, only when it yields nothing,
 * building them from image bytes held in a shared atomic reference of protocol sources. Both
 * loadImage and loadSvgDocument fall through to requestImage, which walks descriptor variants for
 * the original path, finds the source whose path matches, decodes its bytes with a loader lambda
 * and post-processes them with a converter lambda. If no variant decodes, a fallback runs: a
 * placeholder picture for images, null for SVG documents. The reference may be filled after
 * construction, which modificationCount reflects.
 */
package com.jetbrains.rd.ui.icons.converters

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.icons.EmptyImageDataLoaderDescriptor
import com.intellij.ui.icons.IconTransform
import com.intellij.ui.icons.ImageDataLoader
import com.intellij.ui.icons.ImageDescriptor
import com.intellij.ui.icons.LoadIconParameters
import com.intellij.ui.icons.convertImage
import com.intellij.ui.icons.createImageDescriptorTransformListWithSizeSpecialization
import com.intellij.ui.icons.loadRasterImage
import com.intellij.ui.paint.PaintUtil
import com.intellij.ui.scale.DerivedScaleType
import com.intellij.ui.scale.ScaleContext
import com.intellij.ui.svg.ParsedSvgDocument
import com.intellij.ui.svg.SvgCacheClassifier
import com.intellij.ui.svg.createJSvgDocument
import com.intellij.ui.svg.loadSvg
import com.intellij.util.IconUtil
import com.intellij.util.ui.ImageUtil
import com.jetbrains.rd.ide.model.IconSource
import com.jetbrains.rd.ide.model.ImageIconModelId
import com.jetbrains.rd.ide.model.ImageIconSources
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

class ProtocolImageDataLoader(
  private val id: ImageIconModelId,
  val imageSources: AtomicReference<ImageIconSources?>,
  private val localLoader: ImageDataLoader?,
  private val width: Int,
  private val height: Int,
  private val imageFlags: Int
) : ImageDataLoader {
  override val url: URL? = localLoader?.url

  /**
   * Returns 0 while no sources are set and 1 once they are, so the value differs before and after
   * sources arrive.
   */
  override val modificationCount: Int
    get() = if (imageSources.get() == null) 0 else 1

  /**
   * Becomes true on the first requestImage call, even when sources are still null, and is never
   * reset.
   */
  var wasRequested: Boolean = false
    private set

  /**
   * The local loader always wins; the debug line only notes that sources were supplied but went
   * unused.
   */
  override fun loadImage(parameters: LoadIconParameters, scaleContext: ScaleContext): Image? {
    val defaultIcon = localLoader?.loadImage(parameters, scaleContext)
    if (defaultIcon != null) {
      if (imageSources.get() != null && LOG.isDebugEnabled) {
        LOG.debug("Icon sources were not needed for $id")
      }
      return defaultIcon
    }
    return createImage(scaleContext, parameters)
  }

  override fun loadSvgDocument(parameters: LoadIconParameters, scaleContext: ScaleContext): ParsedSvgDocument? {
    val document = localLoader?.loadSvgDocument(parameters, scaleContext)
    if (document != null) {
      return document
    }

    // Parses the raw bytes directly, ignoring source and descriptor, and passes the document
    // through unchanged; the null fallback means SVG requests get no placeholder.
    return requestImage(scaleContext, parameters,  { source: IconSource, descriptor: ImageDescriptor, stream: ByteArrayInputStream -> createJSvgDocument(stream.readAllBytes()) }, { result, _ ->
      result
    }, {null })
  }


  override fun getPath(): String {
    return localLoader?.path ?: id.path
  }

  override fun getCoords(): Pair<String, ClassLoader>? {
    return localLoader?.coords
  }

  /**
   * A copy exists only if the local loader can be patched; it shares the same AtomicReference, so
   * sources set later reach both loaders.
   */
  override fun patch(transform: IconTransform): ImageDataLoader? {
    return localLoader?.patch(transform)?.let {
      ProtocolImageDataLoader(id, imageSources, it, width, height, imageFlags)
    }
  }

  override fun isMyClassLoader(classLoader: ClassLoader): Boolean {
    return localLoader?.isMyClassLoader(classLoader) == true
  }

  /**
   * Always serializes as the empty descriptor, so neither the sources nor the local loader are
   * persisted.
   */
  override fun serializeToByteArray(): EmptyImageDataLoaderDescriptor {
    return EmptyImageDataLoaderDescriptor
  }

  private fun createImage(ctx: ScaleContext, parameters: LoadIconParameters): Image? {
    return requestImage(ctx, parameters,  { source: IconSource, descriptor: ImageDescriptor, stream: ByteArrayInputStream ->
      if (descriptor.isSvg) {
        // Keys the SVG cache by scale, dark and stroke, so variants of one path do not share
        // entries.
        val cacheKey = SvgCacheClassifier(descriptor.scale, parameters.isDark, parameters.isStroke)
        loadSvg(source.path, stream, descriptor.scale, cacheKey,  parameters.colorPatcher)
      } else {
        // Non-SVG variants are decoded as raster data without the color patcher.
        loadRasterImage(stream)
      }
    }, { img, descriptor ->
      convertImage(img, parameters.filters, ctx, !descriptor.isSvg, descriptor.scale)
    },  { createFallbackImage(ctx) })
  }

  private fun<T, R> requestImage(
    ctx: ScaleContext, parameters: LoadIconParameters,
    loader: (source: IconSource, descriptor: ImageDescriptor, stream: ByteArrayInputStream) -> T?,
    converter: (result: T, descriptor: ImageDescriptor) -> R?,
    fallback: () -> R?): R? {
    return try {
      wasRequested = true

      val iconSources = this.imageSources.get()
      if (iconSources != null) {
        val originalPath = iconSources.originalPath
        // For "icons/run.png" the base is "icons/run" and the extension "png"; for "icons/run" the
        // base stays whole and the extension defaults to "svg".
        val dotIndex = originalPath.lastIndexOf('.')
        val rawPathWithoutExtension =
          if (dotIndex == -1)
            originalPath
          else
            originalPath.substring(0, dotIndex)

        val extension = if (dotIndex == -1) "svg" else originalPath.substring(dotIndex + 1)

        // Variants are tried in order, and the first one that decodes returns from requestImage
        // through the non-local return inside the lambdas.
        for (imageDescriptor in createImageDescriptorTransformListWithSizeSpecialization(originalPath, parameters.isDark,
                                                                                         parameters.isStroke, ctx, width, height)) {
          // An IOException from one variant only abandons that variant.
          try {
            val path = imageDescriptor.pathTransform(rawPathWithoutExtension, extension)
            // A missing path or a null body skips to the next variant; with duplicate paths the
            // first entry is used.
            val srcStream = iconSources.sources.find { it.path == path }?.run {
              body?.let { ByteArrayInputStream(it) }
            } ?: continue

            // use closes the stream even when the inner return leaves the loop.
            srcStream.use { stream ->
              loader(iconSources.sources.first { it.path == path }, imageDescriptor, stream)?.let { result ->
                return converter(result, imageDescriptor)
              }
            }
          } catch (_: IOException) {
          }
        }
        // Warns only when sources existed but none produced a result; with null sources the
        // fallback runs silently.
        LOG.warn("Unable to create an image for icon $originalPath")
      }

      fallback()
    } catch (t: Throwable) {
      // Cancellation is rethrown so callers see it; any other failure, including one from the
      // fallback, is logged and yields null.
      if (t is CancellationException) {
        throw t
      }
      LOG.error("Path ${id.path}. Exception $t")
      null
    }
  }

  /**
   * Merges the local loader's flags, or 0 without one, with the flags given at construction.
   */
  override fun getFlags(): Int {
    val flags = localLoader?.flags ?: 0
    return flags or imageFlags
  }

  override fun toString(): String {
    return "ProtocolImageDataLoader(" +
      "originalPath='${id.path}'" +
      ", flags=${flags}" +
      ", sources=${imageSources.get()?.sources?.map { it.path } ?: emptyList<String>()}" +
      ", localLoader=${localLoader}" +
      ")"
  }

  private fun createFallbackImage(ctx: ScaleContext): Image? {
    // Non-positive sizes produce no placeholder at all.
    if (width <= 0 || height <= 0)
      return null

    val pixScaleEffective = ctx.getScale(DerivedScaleType.PIX_SCALE).toFloat()
    val scale = ctx.getScale(DerivedScaleType.EFF_USR_SCALE).toFloat()

    // With width 16 and an effective user scale of 2, the image is 32 by 32.
    val image = ImageUtil.createImage(ctx, width.toDouble() * scale, height.toDouble() * scale, BufferedImage.TYPE_INT_ARGB, PaintUtil.RoundingMode.ROUND)

    // Paint the "Unknown" toolbar icon scaled to the requested width
    val icon = AllIcons.Toolbar.Unknown
    // Scales the Unknown icon to fill the image width; for a 16-wide icon at width 16 and scale 2
    // the factor is 2.
    val rescaledUnknown = IconUtil.scale(icon, null, width * scale / icon.iconWidth)
    image.graphics.let { rescaledUnknown.paintIcon(null, it, 0, 0); it.dispose() }

    // No filters are applied, and the pixel scale is passed as the image scale.
    return convertImage(image, emptyList(), ctx, false, pixScaleEffective)
  }

  companion object {
    private val LOG: Logger = Logger.getInstance(ProtocolImageDataLoader::class.java)
  }
}
