/*
 * Holds the column definitions and settings of a tree or table and turns them into a
 * BeTreeConfiguration model. Whether it is shown as a list is chosen each time a model is made,
 * not stored here.
 */
package com.jetbrains.rd.ui.bedsl.util

import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeSelection
import com.jetbrains.rd.ui.bedsl.dsl.getUnitSize

/**
 * By default single selection with a header row.
 */
data class TreeSettings(val selection: BeTreeSelection = BeTreeSelection.Single, val hasHeader: Boolean = true)

class TreeConfiguration(val columns: List<ColumnDefinition>, val settings: TreeSettings = TreeSettings()) {
    /**
     * Each column keeps its name, size and alignment; showAsList is given per call.
     */
    fun toModel(showAsList: Boolean) = BeTreeConfiguration(
        columns.map { BeColumnDefinition(it.name, it.size, it.alignment) },
        settings.selection,
        showAsList = showAsList,
        hasHeader = settings.hasHeader
    )

    /**
     * oneColumn turns the header off by default, and columnNames keeps it on.
     */
    companion object {
        /** A single filling column without a header. */
        fun oneColumn(settings: TreeSettings = TreeSettings(hasHeader = false)) =
            TreeConfiguration(listOf(ColumnDefinition("", getUnitSize(BeSizingType.Fill), BeAlignment.Stretch)), settings)

        /** Columns given as "name,size" (see [ColumnDefinition.parse]). */
        fun columnNames(columns: List<String>, settings: TreeSettings = TreeSettings()) =
            TreeConfiguration(columns.map(ColumnDefinition::parse), settings)
    }
}
