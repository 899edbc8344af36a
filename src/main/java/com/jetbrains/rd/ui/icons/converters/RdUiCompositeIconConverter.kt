/*
 * Converts Swing icons to protocol icon models and back by checking the concrete type and passing
 * the work to a newly created converter for that type. Nested icons go back through the registry
 * that is passed in, as the sized and retrievable converters do, so this class only chooses the
 * converter. Both directions return null for any type they do not list. Some icon types are
 * handled only in the icon-to-model direction.
 */
package com.jetbrains.rd.ui.icons.converters

import com.intellij.codeHighlighting.HighlightDisplayLevelColoredIcon
import com.intellij.execution.runners.IndicatorIcon
import com.intellij.ide.ProjectFileIcon
import com.intellij.ide.bookmark.BookmarkIcon
import com.intellij.openapi.util.DummyIcon
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.BadgeIcon
import com.intellij.ui.DeferredIcon
import com.intellij.ui.IconManager
import com.intellij.ui.LayeredIcon
import com.intellij.ui.OffsetIcon
import com.intellij.ui.RetrievableIcon
import com.intellij.ui.SizedIcon
import com.intellij.ui.icons.IconWithAutoOverlay
import com.intellij.ui.icons.RowIcon
import com.intellij.ui.icons.TextIcon
import com.intellij.util.CropIcon
import com.intellij.util.ui.AvatarIcon
import com.intellij.util.ui.CheckboxIcon
import com.intellij.util.ui.ColorIcon
import com.intellij.util.ui.EmptyIcon
import com.intellij.util.ui.JBHiDpiScalableIcon
import com.jetbrains.rd.ide.model.AnimatedProgressIconModel
import com.jetbrains.rd.ide.model.AvatarIconModel
import com.jetbrains.rd.ide.model.BadgeIconModel
import com.jetbrains.rd.ide.model.BookmarkIconModel
import com.jetbrains.rd.ide.model.CheckboxColorIconModel
import com.jetbrains.rd.ide.model.ColorIconModel
import com.jetbrains.rd.ide.model.ColorizedIconModel
import com.jetbrains.rd.ide.model.CompositionIconModel
import com.jetbrains.rd.ide.model.CropIconModel
import com.jetbrains.rd.ide.model.EmptyIconModel
import com.jetbrains.rd.ide.model.HiDpiScaledIconModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.IconWithOverlayModel
import com.jetbrains.rd.ide.model.IdeaIconModel
import com.jetbrains.rd.ide.model.IndicatorIconModel
import com.jetbrains.rd.ide.model.OffsetIconModel
import com.jetbrains.rd.ide.model.ProjectFileIconModel
import com.jetbrains.rd.ide.model.RotatedIconModel
import com.jetbrains.rd.ide.model.RowIconModel
import com.jetbrains.rd.ide.model.SizedIconModel
import com.jetbrains.rd.ide.model.TextBadgeIconModel
import com.jetbrains.rd.ide.model.TextIconModel
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry

import javax.swing.Icon
import javax.swing.ImageIcon

class RdUiCompositeIconConverter : ProtocolIconConverter<Icon, IconModel> {
    /**
     * Returns null for a model subtype that is not listed, and also passes on any null that a
     * delegate converter returns, so callers must handle a missing icon.
     */
    override fun createIcon(model: IconModel, registry: ProtocolIconRegistry): Icon? {
        // Two branches use no delegate: an AnimatedProgressIconModel gives the single shared
        // AnimatedIcon.Default.INSTANCE, and an IdeaIconModel is loaded by IconManager from its
        // iconUrl through this class's class loader.
        return when (model) {
            is CompositionIconModel -> CompositionIconConverter().createIcon(model, registry)
            is RowIconModel -> RowIconConverter().createIcon(model, registry)
            is IconWithOverlayModel -> IconWithOverlayConverter().createIcon(model, registry)
            is RotatedIconModel -> RotatedIconConverter().createIcon(model, registry)
            is ColorIconModel -> ColorIconConverter().createIcon(model, registry)
            is CheckboxColorIconModel -> CheckboxColorIconConverter().createIcon(model, registry)
            is ColorizedIconModel -> ColorizedIconConverter().createIcon(model, registry)
            is IndicatorIconModel -> IndicatorIconConverter().createIcon(model, registry)
            is BookmarkIconModel -> BookmarkIconConverter().createIcon(model, registry)
            is TextIconModel -> TextIconConverter().createIcon(model, registry)
            is TextBadgeIconModel -> TextBadgeIconConverter().createIcon(model, registry)
            is EmptyIconModel -> EmptyIconConverter().createIcon(model, registry)
            is OffsetIconModel -> OffsetIconConverter().createIcon(model, registry)
            is CropIconModel -> CropIconConverter().createIcon(model, registry)
            is HiDpiScaledIconModel -> HiDpiScaledIconConverter().createIcon(model, registry)
            is BadgeIconModel -> BadgeIconConverter().createIcon(model, registry)
            is AvatarIconModel -> AvatarIconConverter().createIcon(model, registry)
            is ProjectFileIconModel -> ProjectFileIconConverter().createIcon(model, registry)
            is AnimatedProgressIconModel -> AnimatedIcon.Default.INSTANCE
            is SizedIconModel -> SizedIconConverter().createIcon(model, registry)
            is IdeaIconModel -> IconManager.getInstance().getIcon(model.iconUrl, javaClass.classLoader)
            else -> null
        }
    }

    /**
     * Order matters here: the first matching type check wins. An icon that is an instance of
     * several listed types goes to the earliest converter, and reordering the lines changes the
     * model produced.
     */
    override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): IconModel? {
        return when {
            icon is CheckboxIcon.WithColor -> CheckboxColorIconConverter().createModel(icon, registry)
            icon is ColorIcon -> ColorIconConverter().createModel(icon, registry)
            icon is HighlightDisplayLevelColoredIcon -> ColorizedIconConverter().createModel(icon, registry)
            icon is RowIcon -> RowIconConverter().createModel(icon, registry)
            icon is IconWithAutoOverlay -> IconWithOverlayConverter().createModel(icon, registry)
            icon is LayeredIcon -> CompositionIconConverter().createModel(icon, registry)
            // DeferredIcon is handled only in this direction, because createIcon has no matching
            // model branch.
            icon is DeferredIcon -> DeferredIconConverter().createModel(icon, registry)
            icon is BookmarkIcon -> BookmarkIconConverter().createModel(icon, registry)
            icon is IndicatorIcon -> IndicatorIconConverter().createModel(icon, registry)
            // This TextIcon is the imported com.intellij.ui.icons.TextIcon. The next line writes
            // com.intellij.ui.TextIcon out in full because the short name is already taken, and
            // sends it to the badge converter.
            icon is TextIcon -> TextIconConverter().createModel(icon, registry)
            icon is com.intellij.ui.TextIcon -> TextBadgeIconConverter().createModel(icon, registry)
            icon is EmptyIcon -> EmptyIconConverter().createModel(icon, registry)
            icon is OffsetIcon -> OffsetIconConverter().createModel(icon, registry)
            // Both JBHiDpiScalableIcon and plain Swing ImageIcon instances go to the same hi-DPI
            // scaled converter.
            icon is JBHiDpiScalableIcon || icon is ImageIcon -> HiDpiScaledIconConverter().createModel(icon, registry)
            icon is CropIcon -> CropIconConverter().createModel(icon, registry)
            icon is BadgeIcon -> BadgeIconConverter().createModel(icon, registry)
            icon is AvatarIcon -> AvatarIconConverter().createModel(icon, registry)
            icon is ProjectFileIcon -> ProjectFileIconConverter().createModel(icon, registry)
            icon is AnimatedIcon.Default -> ProgressIconConverter().createModel(icon, registry)
            // The model's iconUrl is the DummyIcon's toString() text, and createIcon later
            // resolves that text with IconManager.getIcon. The round trip therefore works only if
            // toString yields a path that IconManager can load.
            icon is DummyIcon -> IdeaIconModel(icon.toString())
            // This check comes before the general RetrievableIcon branch, so a SizedIcon that is
            // also retrievable keeps its own width and height through SizedIconConverter.
            icon is SizedIcon -> SizedIconConverter().createModel(icon, registry)
            // This branch catches the remaining wrappers by modelling the icon returned by
            // retrieveIcon(). It wraps that model in a SizedIconModel, with sizes divided by the
            // JBUIScale factor, when the outer and delegate heights differ.
            icon is RetrievableIcon -> RetrievableIconConverter().createModel(icon, registry)
            else -> null
        }
    }
}
