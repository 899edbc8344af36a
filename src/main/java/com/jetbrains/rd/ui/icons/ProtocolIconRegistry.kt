/*
 * Converts icon models into Swing icons and Swing icons back into models. Each registry picks a
 * converter by type and passes itself along, so converters for wrapping icons call back into it
 * for the icons they wrap. A new converter is made on every call, and the registries hold no
 * state.
 */
package com.jetbrains.rd.ui.icons

import com.intellij.util.ui.EmptyIcon
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.ui.icons.converters.ImageIconConverter
import com.jetbrains.rd.ui.icons.converters.ProtocolImageIcon
import com.jetbrains.rd.ui.icons.converters.RdUiCompositeIconConverter
import com.jetbrains.rd.ui.icons.converters.RotatedIcon
import com.jetbrains.rd.ui.icons.converters.RotatedIconConverter
import javax.swing.Icon

/**
 * A converter may return null for input it cannot convert; fromModel below turns a null result
 * into a blank icon.
 */
interface ProtocolIconConverter<TIcon : Icon, TModel : IconModel> {
    fun createIcon(model: TModel, registry: ProtocolIconRegistry): Icon?
    fun createModel(icon: TIcon, registry: ProtocolIconModelRegistry): IconModel?
}

/** Icon models to Swing icons. */
class ProtocolIconRegistry {
    /**
     * Image models go to ImageIconConverter, and every other model kind goes to
     * RdUiCompositeIconConverter.
     */
    fun createIcon(model: IconModel): Icon? = when (model) {
        is ImageIconModel -> ImageIconConverter().createIcon(model, this)
        else -> RdUiCompositeIconConverter().createIcon(model, this)
    }
}

/** Swing icons to icon models. */
class ProtocolIconModelRegistry {
    /**
     * ProtocolImageIcon and RotatedIcon are matched by type here, and any other icon goes to
     * RdUiCompositeIconConverter.
     */
    fun createModel(icon: Icon): IconModel? = when (icon) {
        is ProtocolImageIcon -> ImageIconConverter().createModel(icon, this)
        is RotatedIcon -> RotatedIconConverter().createModel(icon, this)
        else -> RdUiCompositeIconConverter().createModel(icon, this)
    }
}

/** The Swing icon for this model; a blank 16x16 icon when the model has no icon. */
fun IconModel.fromModel(): Icon = ProtocolIconRegistry().createIcon(this) ?: EmptyIcon(16)

/**
 * The extension above compiles to a static fromModel(IconModel) as well, so this twin needs its
 * own JVM name to avoid a signature clash.
 */
@JvmName("fromModelOf")
fun fromModel(model: IconModel): Icon = model.fromModel()
