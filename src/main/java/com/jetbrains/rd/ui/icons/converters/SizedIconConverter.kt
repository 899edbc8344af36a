/*
 * Converts SizedIcon wrappers to and from SizedIconModel, keeping the explicit width and height
 * and converting the wrapped icon through the registry that is passed in.
 */
package com.jetbrains.rd.ui.icons.converters

import com.intellij.ui.SizedIcon
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.SizedIconModel
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry

import javax.swing.Icon

class SizedIconConverter : ProtocolIconConverter<Icon, SizedIconModel> {
    override fun createIcon(model: SizedIconModel, registry: ProtocolIconRegistry): Icon? {
        val icon = registry.createIcon(model.base)
        return SizedIcon(icon, model.width, model.height)
    }

    override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): IconModel? {
        return when (icon) {
            is SizedIcon -> {
                val delegateIcon = icon.retrieveIcon()
                // If the registry cannot model the wrapped icon, the whole result is null rather
                // than a size with no base.
                val model = registry.createModel(delegateIcon) ?: return null
                return SizedIconModel(icon.sizedWidth, icon.sizedHeight, model)
            }
            else -> null
        }
    }
}
