/*
 * Converts between the IDE's Swing icon classes and the protocol's icon models, with one converter
 * class for each icon kind. Wrapping kinds (layered, row, rotated, colored, offset, crop, badge,
 * overlay, project file) convert only their own fields and hand each wrapped icon back to the
 * registry, so nested icons are converted by recursion. For most wrappers, a wrapped part that
 * fails to convert makes the result null. Colors cross as RgbColor values. Images travel either as
 * encoded bytes or as an id plus sources that are loaded when the icon is painted.
 */
package com.jetbrains.rd.ui.icons.converters

import com.intellij.codeHighlighting.HighlightDisplayLevelColoredIcon
import com.intellij.execution.runners.IndicatorIcon
import com.intellij.ide.ProjectFileIcon
import com.intellij.ide.bookmark.BookmarkIcon
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.BadgeIcon
import com.intellij.ui.DeferredIcon
import com.intellij.ui.LayeredIcon
import com.intellij.ui.OffsetIcon
import com.intellij.ui.icons.IconWithAutoOverlay
import com.intellij.ui.icons.LoadIconParameters
import com.intellij.ui.icons.RowIcon
import com.intellij.ui.icons.TextIcon
import com.intellij.ui.scale.ScaleContext
import com.intellij.util.CropIcon
import com.intellij.util.ui.AvatarIcon
import com.intellij.util.ui.CheckboxIcon
import com.intellij.util.ui.ColorIcon
import com.intellij.util.ui.EmptyIcon
import com.intellij.util.ui.JBHiDpiScalableIcon
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import javax.swing.Icon
import com.intellij.ui.TextIcon as BadgeTextIcon

/**
 * The alpha channel goes into the model too, so translucency is not dropped on the way out.
 */
private fun Color.toRgb() = RgbColor(red, green, blue, alpha)

/**
 * A null entry, or one the registry cannot convert, stays null in its own slot, so positions are
 * kept; the array feeds the vararg constructors below.
 */
private fun ProtocolIconRegistry.icons(models: List<IconModel?>) = models.map { it?.let(::createIcon) }.toTypedArray()

/**
 * The same slot-keeping mapping for icons going to models.
 */
private fun ProtocolIconModelRegistry.models(icons: List<Icon?>) = icons.map { it?.let(::createModel) }

class CompositionIconConverter : ProtocolIconConverter<LayeredIcon, CompositionIconModel> {
    /**
     * Layers map one to one in order, so the model's layer count and order match the icon's.
     */
    override fun createIcon(model: CompositionIconModel, registry: ProtocolIconRegistry) = LayeredIcon(*registry.icons(model.layers))
    override fun createModel(icon: LayeredIcon, registry: ProtocolIconModelRegistry) = CompositionIconModel(registry.models(icon.allLayers))
}

class RowIconConverter : ProtocolIconConverter<RowIcon, RowIconModel> {
    /**
     * Row entries keep their order and count in the same way as layers.
     */
    override fun createIcon(model: RowIconModel, registry: ProtocolIconRegistry) = RowIcon(*registry.icons(model.icons))
    override fun createModel(icon: RowIcon, registry: ProtocolIconModelRegistry) = RowIconModel(registry.models(icon.allIcons))
}

/** Without an overlay, the base alone. */
class IconWithOverlayConverter : ProtocolIconConverter<IconWithAutoOverlay, IconWithOverlayModel> {
    /**
     * A base that fails to convert makes the whole result null.
     */
    override fun createIcon(model: IconWithOverlayModel, registry: ProtocolIconRegistry): Icon? {
        val base = registry.createIcon(model.base) ?: return null
        return IconWithAutoOverlay(base, registry.createIcon(model.overlay) ?: return base)
    }

    override fun createModel(icon: IconWithAutoOverlay, registry: ProtocolIconModelRegistry): IconModel? {
        val base = registry.createModel(icon.base) ?: return null
        // A missing overlay returns the base model itself, so the result is not always an
        // IconWithOverlayModel.
        return IconWithOverlayModel(base, registry.createModel(icon.overlay) ?: return base)
    }
}

/** [base] turned by [angle] degrees about its centre. */
class RotatedIcon(val base: Icon, val angle: Double) : Icon by base {
    /**
     * Size comes from base by delegation, so a rotated icon reserves the same box as the unrotated
     * one, whatever the angle.
     */
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        // It draws on a copy of the graphics so the rotation does not stay on the caller's
        // context; the copy is disposed after painting.
        val g2 = g.create() as Graphics2D
        // The pivot is the centre in target coordinates: an icon 16 wide painted at x=10 turns
        // about x=18.
        g2.rotate(Math.toRadians(angle), x + iconWidth / 2.0, y + iconHeight / 2.0)
        base.paintIcon(c, g2, x, y)
        g2.dispose()
    }
}

class RotatedIconConverter : ProtocolIconConverter<RotatedIcon, RotatedIconModel> {
    /**
     * The angle is copied unchanged; a base that fails to convert gives null.
     */
    override fun createIcon(model: RotatedIconModel, registry: ProtocolIconRegistry) =
        registry.createIcon(model.base)?.let { RotatedIcon(it, model.angle) }

    override fun createModel(icon: RotatedIcon, registry: ProtocolIconModelRegistry) =
        registry.createModel(icon.base)?.let { RotatedIconModel(it, icon.angle) }
}

class ColorIconConverter : ProtocolIconConverter<ColorIcon, ColorIconModel> {
    override fun createIcon(model: ColorIconModel, registry: ProtocolIconRegistry) = ColorIcon(model.width, model.height, model.color.toColor())
    /**
     * The model takes color first and then width and height, while ColorIcon takes width and
     * height first and the color last.
     */
    override fun createModel(icon: ColorIcon, registry: ProtocolIconModelRegistry) = ColorIconModel(icon.iconColor.toRgb(), icon.iconWidth, icon.iconHeight)
}

class CheckboxColorIconConverter : ProtocolIconConverter<CheckboxIcon.WithColor, CheckboxColorIconModel> {
    /**
     * Size, color and selected state copy straight across; nothing is nested.
     */
    override fun createIcon(model: CheckboxColorIconModel, registry: ProtocolIconRegistry) =
        CheckboxIcon.WithColor(model.size, model.color.toColor(), model.selected)

    override fun createModel(icon: CheckboxIcon.WithColor, registry: ProtocolIconModelRegistry) =
        CheckboxColorIconModel(icon.iconColor.toRgb(), icon.size, icon.isSelected)
}

class ColorizedIconConverter : ProtocolIconConverter<HighlightDisplayLevelColoredIcon, ColorizedIconModel> {
    /**
     * The wrapped icon is painted in the model's color; a base that fails to convert gives null.
     */
    override fun createIcon(model: ColorizedIconModel, registry: ProtocolIconRegistry) =
        registry.createIcon(model.base)?.let { HighlightDisplayLevelColoredIcon(it, model.color.toColor()) }

    override fun createModel(icon: HighlightDisplayLevelColoredIcon, registry: ProtocolIconModelRegistry) =
        registry.createModel(icon.icon)?.let { ColorizedIconModel(it, icon.color.toRgb()) }
}

class IndicatorIconConverter : ProtocolIconConverter<IndicatorIcon, IndicatorIconModel> {
    /**
     * Unlike the other wrappers, the base is optional here: a null or unconvertible base still
     * yields an indicator icon, with a null base.
     */
    override fun createIcon(model: IndicatorIconModel, registry: ProtocolIconRegistry) =
        IndicatorIcon(model.base?.let(registry::createIcon), model.width, model.height, model.color.toColor())

    override fun createModel(icon: IndicatorIcon, registry: ProtocolIconModelRegistry) =
        IndicatorIconModel(icon.baseIcon?.let(registry::createModel), icon.iconWidth, icon.iconHeight, icon.indicatorColor.toRgb())
}

class BookmarkIconConverter : ProtocolIconConverter<BookmarkIcon, BookmarkIconModel> {
    /**
     * Only the mnemonic crosses; the icon is rebuilt from it.
     */
    override fun createIcon(model: BookmarkIconModel, registry: ProtocolIconRegistry) = BookmarkIcon(model.mnemonic)
    override fun createModel(icon: BookmarkIcon, registry: ProtocolIconModelRegistry) = BookmarkIconModel(icon.mnemonic)
}

class TextIconConverter : ProtocolIconConverter<TextIcon, TextIconModel> {
    /**
     * This is com.intellij.ui.icons.TextIcon, which is not the badge TextIcon handled next.
     */
    override fun createIcon(model: TextIconModel, registry: ProtocolIconRegistry) = TextIcon(model.text, model.fontSize)
    override fun createModel(icon: TextIcon, registry: ProtocolIconModelRegistry) = TextIconModel(icon.text, icon.fontSize)
}

/**
 * BadgeTextIcon is the import alias for com.intellij.ui.TextIcon, which carries a foreground and a
 * background color.
 */
class TextBadgeIconConverter : ProtocolIconConverter<BadgeTextIcon, TextBadgeIconModel> {
    override fun createIcon(model: TextBadgeIconModel, registry: ProtocolIconRegistry) =
        BadgeTextIcon(model.text, model.foreground.toColor(), model.background.toColor())

    override fun createModel(icon: BadgeTextIcon, registry: ProtocolIconModelRegistry) =
        TextBadgeIconModel(icon.text, icon.foreground.toRgb(), icon.background.toRgb())
}

class EmptyIconConverter : ProtocolIconConverter<EmptyIcon, EmptyIconModel> {
    /**
     * Only the dimensions cross.
     */
    override fun createIcon(model: EmptyIconModel, registry: ProtocolIconRegistry) = EmptyIcon(model.width, model.height)
    override fun createModel(icon: EmptyIcon, registry: ProtocolIconModelRegistry) = EmptyIconModel(icon.iconWidth, icon.iconHeight)
}

class OffsetIconConverter : ProtocolIconConverter<OffsetIcon, OffsetIconModel> {
    /**
     * The offset comes first in both OffsetIcon and the model; a base that fails to convert gives
     * null.
     */
    override fun createIcon(model: OffsetIconModel, registry: ProtocolIconRegistry) =
        registry.createIcon(model.base)?.let { OffsetIcon(model.offset, it) }

    override fun createModel(icon: OffsetIcon, registry: ProtocolIconModelRegistry) =
        registry.createModel(icon.icon)?.let { OffsetIconModel(icon.offset, it) }
}

/** Encoded image [data] shown at [width] x [height] (user space); the image may hold more pixels, for HiDPI. */
class HiDpiScaledIcon(val data: ByteArray, private val width: Int, private val height: Int) : JBHiDpiScalableIcon() {
    /**
     * The bytes are decoded once, on first paint; if ImageIO finds no reader it returns null, and
     * the icon then paints nothing.
     */
    private val image: Image? by lazy { ImageIO.read(ByteArrayInputStream(data)) }
    /**
     * These are the declared user-space sizes, not the decoded pixel sizes; paint scales the image
     * into this box, so a 32x32 image fills a 16x16 icon.
     */
    override fun getIconWidth() = width
    override fun getIconHeight() = height
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.drawImage(image ?: return, x, y, width, height, null)
    }
}

/** Other scalable icons and plain image icons are painted at their size and sent as PNG. */
class HiDpiScaledIconConverter : ProtocolIconConverter<Icon, HiDpiScaledIconModel> {
    override fun createIcon(model: HiDpiScaledIconModel, registry: ProtocolIconRegistry) = HiDpiScaledIcon(model.data, model.width, model.height)

    /**
     * This accepts any Icon, so the registry decides which icons reach it.
     */
    override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): IconModel? {
        // An icon already built from bytes sends its original bytes back without repainting them.
        if (icon is HiDpiScaledIcon) return HiDpiScaledIconModel(icon.data, icon.iconWidth, icon.iconHeight)
        // BufferedImage rejects a zero or negative size, so such icons give no model.
        if (icon.iconWidth <= 0 || icon.iconHeight <= 0) return null
        // The icon is rasterised at one pixel per user-space unit, with a null component.
        val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
        // The graphics is disposed right after the single paint.
        image.createGraphics().also { icon.paintIcon(null, it, 0, 0) }.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        // The receiver rebuilds a HiDpiScaledIcon that draws these PNG bytes at the same width and
        // height.
        return HiDpiScaledIconModel(out.toByteArray(), icon.iconWidth, icon.iconHeight)
    }
}

class CropIconConverter : ProtocolIconConverter<CropIcon, CropIconModel> {
    /**
     * The crop rectangle is copied field by field; a base that fails to convert gives null.
     */
    override fun createIcon(model: CropIconModel, registry: ProtocolIconRegistry) = registry.createIcon(model.base)?.let {
        CropIcon(it, model.area.run { Rectangle(x, y, width, height) })
    }

    override fun createModel(icon: CropIcon, registry: ProtocolIconModelRegistry) = registry.createModel(icon.sourceIcon)?.let {
        CropIconModel(it, icon.crop.run { RectangleModel(x, y, width, height) })
    }
}

class BadgeIconConverter : ProtocolIconConverter<BadgeIcon, BadgeIconModel> {
    /**
     * The badge color wraps the converted base; a base that fails to convert gives null.
     */
    override fun createIcon(model: BadgeIconModel, registry: ProtocolIconRegistry) =
        registry.createIcon(model.base)?.let { BadgeIcon(it, model.color.toColor()) }

    override fun createModel(icon: BadgeIcon, registry: ProtocolIconModelRegistry) =
        registry.createModel(icon.icon)?.let { BadgeIconModel(it, icon.color.toRgb()) }
}

class AvatarIconConverter : ProtocolIconConverter<AvatarIcon, AvatarIconModel> {
    /**
     * The argument order differs: AvatarIcon takes size and then name, while the model takes name
     * and then size.
     */
    override fun createIcon(model: AvatarIconModel, registry: ProtocolIconRegistry) = AvatarIcon(model.size, model.name)
    override fun createModel(icon: AvatarIcon, registry: ProtocolIconModelRegistry) = AvatarIconModel(icon.avatarName, icon.targetSize)
}

class ProjectFileIconConverter : ProtocolIconConverter<ProjectFileIcon, ProjectFileIconModel> {
    /**
     * The color is optional on both sides and passes through as null.
     */
    override fun createIcon(model: ProjectFileIconModel, registry: ProtocolIconRegistry) =
        registry.createIcon(model.base)?.let { ProjectFileIcon(it, model.color?.toColor()) }

    override fun createModel(icon: ProjectFileIcon, registry: ProtocolIconModelRegistry) =
        registry.createModel(icon.icon)?.let { ProjectFileIconModel(it, icon.color?.toRgb()) }
}

class ProgressIconConverter : ProtocolIconConverter<AnimatedIcon.Default, IconModel> {
    /**
     * Every model routed here becomes the one shared animated instance, and no data is read from
     * the model.
     */
    override fun createIcon(model: IconModel, registry: ProtocolIconRegistry) = AnimatedIcon.Default.INSTANCE
    /**
     * The reverse direction always gives the AnimatedProgressIconModel object.
     */
    override fun createModel(icon: AnimatedIcon.Default, registry: ProtocolIconModelRegistry) = AnimatedProgressIconModel
}

/** One way: a deferred icon is sent as the model of its base icon. */
class DeferredIconConverter : ProtocolIconConverter<DeferredIcon, IconModel> {
    override fun createIcon(model: IconModel, registry: ProtocolIconRegistry): Icon? = null
    /**
     * The result is whatever the registry makes of baseIcon at the moment of the call.
     */
    override fun createModel(icon: DeferredIcon, registry: ProtocolIconModelRegistry) = registry.createModel(icon.baseIcon)
}

/** Paints what [loader] returns for the current pixel scale. */
class ProtocolImageIcon(val id: ImageIconModelId, val loader: ProtocolImageDataLoader, private val width: Int, private val height: Int) : Icon {
    /**
     * This single-entry cache pairs a key with the image loaded for it; a null image is cached as
     * well, so a failed load is not retried until the key changes.
     */
    private var cache: Pair<Any, Image?>? = null
    override fun getIconWidth() = width
    override fun getIconHeight() = height
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        // The scale is the X scale of the graphics transform, for example 2.0 on a 200% screen; a
        // graphics that is not a Graphics2D counts as 1.0.
        val sysScale = (g as? Graphics2D)?.transform?.scaleX ?: 1.0
        // Pair compares by value, so the same scale with an unchanged modification count reuses
        // the cached image.
        val key = sysScale to loader.modificationCount
        val image = cache?.takeIf { it.first == key }?.second
            ?: loader.loadImage(LoadIconParameters(), ScaleContext(sysScale = sysScale)).also { cache = key to it }
        // The image is drawn into the declared width and height, so a 2x image fills the same
        // 16x16 box.
        g.drawImage(image ?: return, x, y, width, height, null)
    }
}

class ImageIconConverter : ProtocolIconConverter<ProtocolImageIcon, ImageIconModel> {
    /**
     * The loader starts at a modification count of 0 and holds the model's sources in an
     * AtomicReference.
     */
    override fun createIcon(model: ImageIconModel, registry: ProtocolIconRegistry) = ProtocolImageIcon(
        model.id, ProtocolImageDataLoader(model.id, AtomicReference(model.sources), null, model.width, model.height, 0), model.width, model.height
    )

    override fun createModel(icon: ProtocolImageIcon, registry: ProtocolIconModelRegistry) =
        ImageIconModel(icon.id, icon.iconWidth, icon.iconHeight, icon.loader.imageSources.get())
}
