/*
 * Declares value models for colors, geometry, rich text and icons, plus reactive popup models
 * built on the control tree. A color is either literal RGBA or a theme id, and rich text is a list
 * of styled parts, grouped into lines for blocks. Many icon types wrap a base icon to size, tint,
 * rotate, crop, offset or overlay it, so icons nest to any depth. Most types are data classes
 * compared by value; the two that hold byte arrays define equality by content themselves.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

// Colors and geometry

abstract class ColorModel

/**
 * alpha defaults to 255, fully opaque on the 0–255 scale that toColor passes to java.awt.Color.
 */
data class RgbColor(val red: Int, val green: Int, val blue: Int, val alpha: Int = 255) : ColorModel()

/** A color looked up by its theme key. */
data class ThemeColorId(val name: String) : ColorModel()

/**
 * toKey in Colors.kt turns an empty name into no key at all.
 */
data class ColorKeyModel(val name: String)

data class RectangleModel(val x: Int, val y: Int, val width: Int, val height: Int)

// Rich text

enum class FontStyle { Regular, Bold, Italic, Underline, Strikeout }

enum class EffectStyle { None, StraightUnderline, WeavyUnderline, StrikeOut, SearchMatch_IDEA }

/**
 * Shared style fields, so code can read styling from either rich string type in the same way.
 */
abstract class RichStringModelBase {
  abstract val fontStyle: FontStyle
  abstract val effectStyle: EffectStyle
  abstract val foregroundColor: ColorModel?
  abstract val backgroundColor: ColorModel?
  abstract val effectColor: ColorModel?
}

data class RichStringModel(
  val text: String,
  override val foregroundColor: ColorModel? = null,
  override val backgroundColor: ColorModel? = null,
  override val fontStyle: FontStyle = FontStyle.Regular,
  override val effectStyle: EffectStyle = EffectStyle.None,
  override val effectColor: ColorModel? = null
) : RichStringModelBase()

/**
 * The parameter order differs from RichStringModel, where the colors come before fontStyle, so
 * positional calls do not carry over between the two.
 */
data class RichAttributedStringModel(
  val text: String,
  val textAttributesKey: String? = null,
  override val fontStyle: FontStyle = FontStyle.Regular,
  override val foregroundColor: ColorModel? = null,
  override val backgroundColor: ColorModel? = null,
  override val effectStyle: EffectStyle = EffectStyle.None,
  override val effectColor: ColorModel? = null
) : RichStringModelBase()

/**
 * A line is a list of parts; the block types below are lists of such lines.
 */
data class RichTextModel(val parts: List<RichStringModel>)

data class RichTextBlockModel(val lines: List<RichTextModel>)

data class RichAttributedTextModel(val parts: List<RichAttributedStringModel>)

data class RichAttributedTextBlockModel(val lines: List<RichAttributedTextModel>)

// Icons

abstract class IconModel

data class IdeaIconModel(val iconUrl: String) : IconModel()
data class SizedIconModel(val width: Int, val height: Int, val base: IconModel) : IconModel()
/**
 * The list may hold nulls, as may RowIconModel's icons.
 */
data class CompositionIconModel(val layers: List<IconModel?>) : IconModel()
data class RowIconModel(val icons: List<IconModel?>) : IconModel()
data class IconWithOverlayModel(val base: IconModel, val overlay: IconModel) : IconModel()
data class RotatedIconModel(val base: IconModel, val angle: Double) : IconModel()
data class ColorIconModel(val color: RgbColor, val width: Int, val height: Int) : IconModel()
data class CheckboxColorIconModel(val color: RgbColor, val size: Int, val selected: Boolean) : IconModel()
data class ColorizedIconModel(val base: IconModel, val color: RgbColor) : IconModel()
data class IndicatorIconModel(val base: IconModel?, val width: Int, val height: Int, val color: RgbColor) : IconModel()
data class BookmarkIconModel(val mnemonic: String?) : IconModel()
data class TextIconModel(val text: String, val fontSize: Float) : IconModel()
data class TextBadgeIconModel(val text: String, val foreground: RgbColor, val background: RgbColor) : IconModel()
data class EmptyIconModel(val width: Int, val height: Int) : IconModel()
data class OffsetIconModel(val offset: Int, val base: IconModel) : IconModel()
data class CropIconModel(val base: IconModel, val area: RectangleModel) : IconModel()
data class BadgeIconModel(val base: IconModel, val color: RgbColor) : IconModel()
data class AvatarIconModel(val name: String, val size: Int) : IconModel()
data class ProjectFileIconModel(val base: IconModel, val color: RgbColor?) : IconModel()
/**
 * A single object, so every use shares the same instance.
 */
object AnimatedProgressIconModel : IconModel()

/** A raster image given by its encoded bytes (PNG), in user-space size. */
class HiDpiScaledIconModel(val data: ByteArray, val width: Int, val height: Int) : IconModel() {
  // A data class would compare arrays by identity, so equality compares the bytes by content along
  // with both sizes.
  override fun equals(other: Any?) =
    other is HiDpiScaledIconModel && data.contentEquals(other.data) && width == other.width && height == other.height
  // Consistent with equals; for example, width 16 and height 16 add 16*7 + 16 = 128 to 31 times
  // the content hash.
  override fun hashCode() = data.contentHashCode() * 31 + width * 7 + height
}

/** An image icon known by path; its sources arrive later. */
data class ImageIconModel(
  val id: ImageIconModelId, val width: Int = 16, val height: Int = 16, val sources: ImageIconSources? = null
) : IconModel()

/**
 * Wraps the path in its own type, so an image id cannot be mixed up with a plain string.
 */
data class ImageIconModelId(val path: String)

data class ImageIconSources(val originalPath: String, val sources: List<IconSource>)

/**
 * body may be null; the nullable contentEquals and contentHashCode treat two nulls as equal and
 * hash null to 0.
 */
class IconSource(val path: String, val body: ByteArray?) {
  override fun equals(other: Any?) = other is IconSource && path == other.path && body.contentEquals(other.body)
  override fun hashCode() = path.hashCode() * 31 + body.contentHashCode()
}

// Popups

abstract class BePopupContent : RdBindableBase()

class DefaultPopupContent(val content: BeControl) : BePopupContent()

class ListPopupContent(val content: BeControl) : BePopupContent()

/**
 * Holds a single step whose lines are listed in StepPopupContent.
 */
class WizardPopupContent(val step: StepPopupContent) : BePopupContent()

/**
 * Items change one at a time, and the loaded, search and mnemonic flags all start false.
 */
class StepPopupContent(val title: String) : RdBindableBase() {
  val items: IMutableViewableList<BeListPopupLine> = ViewableList()
  val loaded: IProperty<Boolean> = Property(false)
  val isSearchEnabled: IProperty<Boolean> = Property(false)
  val isMnemonicEnabled: IProperty<Boolean> = Property(false)
}

/**
 * result is null until a DialogResult is set.
 */
abstract class BeAbstractPopup(val content: BePopupContent) : BeControl() {
  val result: IProperty<DialogResult?> = Property(null)
}

/**
 * Inherits children, selection, expansion and navigate from the tree grid line, and adds a
 * mnemonic that has no value until set.
 */
open class BeListPopupLine(columnElements: List<BeControl>) : BeTreeGridLine(columnElements) {
  val mnemonicString: IOptProperty<String> = OptProperty()
}
