/*
 * Turns a "name,size" header spec into a ColumnDefinition with Stretch alignment. The column fills
 * when the size part is "*" and fits otherwise, and its unit value is always 1.
 */
package com.jetbrains.rd.ui.bedsl.util

import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.rd.ui.bedsl.dsl.getUnitSize

import org.jetbrains.annotations.Nls

data class ColumnDefinition(@Nls val name: String, val size: BeUnitSize, val alignment: BeAlignment, var comparer: Any? = null) {
    companion object {
        fun parse(sizeAndName: String): ColumnDefinition {
            val headerAndSize = sizeAndName.split(',')
            // Anything other than exactly one comma falls back to "auto": "Name" and "A,B,*" both
            // give Fit.
            val sizeAndType = if (headerAndSize.size == 2) headerAndSize[1] else "auto"

            // Trims only spaces, so "Name, * " fills but a tab around the star gives Fit.
            val fillSize = sizeAndType.trim(' ') == "*"
            val beSizingType = if (fillSize) {
                BeSizingType.Fill
            } else {
                BeSizingType.Fit
            }

            val size = getUnitSize(beSizingType, 1)
            // The name is the untrimmed text before the first comma.
            return ColumnDefinition(headerAndSize[0], size, BeAlignment.Stretch)
        }
    }
}
