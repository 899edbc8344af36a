// Plain stand-in for the host platform's com.intellij.util.ui.tree.
package com.intellij.util.ui.tree

import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode
import javax.swing.tree.TreePath

enum class ExpandOnDoubleClick {
    NEVER;

    fun installOn(tree: JTree) {
        tree.toggleClickCount = 0
    }
}

object TreeUtil {
    fun getPathFromRoot(node: TreeNode): TreePath {
        val nodes = generateSequence(node) { it.parent }.toList().asReversed()
        return TreePath(nodes.toTypedArray())
    }

    fun getRowForNode(tree: JTree, node: DefaultMutableTreeNode) = tree.getRowForPath(getPathFromRoot(node))

    /** Expands the path's ancestors, selects it and scrolls it into view. */
    fun selectPath(tree: JTree, path: TreePath, center: Boolean) {
        // This stub ignores center; the platform's version can centre the path in the view.
        tree.makeVisible(path)
        tree.selectionPath = path
        tree.scrollPathToVisible(path)
    }
}
