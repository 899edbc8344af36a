// Plain stand-in for the host platform's Tree.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.TreeModel

open class Tree(model: TreeModel) : JTree(model) {
    var isExpandableItemsEnabled = true
    /** Empty rows the tree adds below its last one when sizing its viewport. */
    var additionalRowsCount = 0

    override fun getPreferredScrollableViewportSize() = super.getPreferredScrollableViewportSize().apply {
        if (visibleRowCount > 0 && rowCount > 0) height += additionalRowsCount * getRowBounds(0).height
    }
}
