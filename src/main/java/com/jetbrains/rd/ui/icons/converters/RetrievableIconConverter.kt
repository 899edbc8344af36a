package com.jetbrains.rd.ui.icons.converters

import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.RetrievableIcon
import com.intellij.ui.scale.JBUIScale
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.SizedIconModel
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry

import javax.swing.Icon

/**
 * Special iconModel converter for [RetrievableIcon].
 *
 * Produces the model of the icon returned by [RetrievableIcon.retrieveIcon].
 */
class RetrievableIconConverter : ProtocolIconConverter<RetrievableIcon, IconModel> {

    /**
     * One-way converter: a model is never turned back into a RetrievableIcon.
     */
    override fun createIcon(model: IconModel, registry: ProtocolIconRegistry): Icon? {
        return null
    }

    override fun createModel(icon: RetrievableIcon, registry: ProtocolIconModelRegistry): IconModel? {
        val logger = Logger.getInstance(RetrievableIconConverter::class.java)
        if (logger.isDebugEnabled) {
            logger.debug("Skipping RetrievableIcon conversion for: $icon (${icon.javaClass.name})", null)
        }
        // Retrieve the icon from RetrievableIcon. The created model does not have deferred loading.
        val delegateIcon = icon.retrieveIcon()
        // If the delegate cannot be converted, the whole icon is dropped.
        val model = registry.createModel(delegateIcon) ?: return null

        // Patch the size of the icon if the delegate is using a different height
        if (icon.iconHeight != delegateIcon.iconHeight) {
            // Only a height mismatch triggers wrapping; a width-only difference is not preserved.
            // Sizes are divided by the UI scale, e.g. 32 px at scale 2.0 becomes 16, and toInt
            // truncates any fraction.
            return SizedIconModel(
                (1.0 * icon.iconWidth / JBUIScale.scale(1.0f)).toInt(),
                (1.0 * icon.iconHeight / JBUIScale.scale(1.0f)).toInt(),
                model
            )
        }

        return model
    }
}
