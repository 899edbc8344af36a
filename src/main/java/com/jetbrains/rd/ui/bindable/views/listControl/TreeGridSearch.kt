/*
 * Filters and searches a tree grid's rows by the text in each line's cells. enableFiltering
 * replaces the tree's model with a filtering model over the original DefaultTreeModel and feeds it
 * the contents of a search field. It also routes typed keys from the tree's host into that field,
 * and each field edit sets the pattern and rebuilds the shown structure. addSpeedSearch keeps its
 * pattern as a client property of the host instead. It selects and scrolls to the first matching
 * row, then repaints so the renderer can highlight the match. Both match against text().
 */
package com.jetbrains.rd.ui.bindable.views.listControl

import com.intellij.ui.FilteringTree
import com.intellij.ui.treeStructure.treetable.TreeTableTree
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.SPEED_SEARCH_PATTERN
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.hostOf
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.awt.BorderLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.table.AbstractTableModel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode
import javax.swing.tree.TreePath

/**
 * Joins the texts of every text control inside the line's column elements with single spaces, in
 * column order; a line with no text controls gives an empty string, so no non-empty pattern
 * matches it.
 */
internal fun BeTreeGridLine.text() =
  columnElements.flatMap { it.descendantsOfType<BeAbstractText>() }.joinToString(" ") { it.getText() }

/**
 * Shows the nodes of [source] whose line text contains [pattern], with their ancestors, as the same node objects, so
 * paths stay valid. Inserts show after [updateStructure]; removals rebuild at once.
 */
private class BeFilteringModel(private val source: DefaultTreeModel, private val tree: JTree) :
  FilteringTree.SearchTreeModel<DefaultMutableTreeNode, BeTreeGridLine>(source.root as DefaultMutableTreeNode) {
  /**
   * Matched case-insensitively; a new value takes effect only on the next updateStructure call.
   */
  var pattern = ""
  /**
   * Nodes that match or have a matching descendant, as computed by updateStructure; it stays empty
   * while pattern is empty, since children() then shows every node.
   */
  private var shown = emptySet<TreeNode>()

  init {
    source.addTreeModelListener(object : TreeModelListener {
      override fun treeNodesChanged(e: TreeModelEvent) {
        val parent = e.treePath.lastPathComponent
        // Change events carry source indices, so each child's index is looked up again among the
        // filtered children, and a hidden child (index -1) is not reported.
        e.children.orEmpty().forEach { child ->
          val index = getIndexOfChild(parent, child)
          if (index >= 0) fireTreeNodesChanged(this@BeFilteringModel, e.path, intArrayOf(index), arrayOf(child))
        }
      }
      override fun treeNodesInserted(e: TreeModelEvent) {}
      // Removals and structural changes shift the filtered indices, so the view is rebuilt instead
      // of translating the event.
      override fun treeNodesRemoved(e: TreeModelEvent) = updateStructure()
      override fun treeStructureChanged(e: TreeModelEvent) = updateStructure()
    })
  }

  /**
   * Post-order walk: map visits every child before any checks the results, so all matching
   * descendants are collected even after one child has matched. For example, with root, then A
   * with no match, then B that matches, B is added, then A through B, then root through A.
   */
  private fun collect(node: TreeNode, into: MutableSet<TreeNode>): Boolean {
    val childShown = node.children().toList().map { collect(it, into) }.any { it }
    // A node that has no line is shown only through a shown descendant.
    val isShown = childShown || lineOf(node)?.text()?.contains(pattern, ignoreCase = true) == true
    if (isShown) into += node
    return isShown
  }

  /**
   * The filter is applied on each call, so every index or count query walks the parent's children
   * again.
   */
  private fun children(parent: Any?): List<TreeNode> =
    (parent as TreeNode).children().toList().filter { pattern.isEmpty() || it in shown }

  /**
   * Indices are positions in the filtered list, so they differ from source indices whenever an
   * earlier sibling is hidden.
   */
  override fun getChild(parent: Any?, index: Int): Any = children(parent)[index]
  override fun getChildCount(parent: Any?) = children(parent).size
  override fun getIndexOfChild(parent: Any?, child: Any?) = children(parent).indexOf(child)
  /**
   * A parent whose children are all filtered out reads as a leaf.
   */
  override fun isLeaf(node: Any?) = getChildCount(node) == 0

  /** Expands the nodes under [node] that the model holds expanded, below expanded ones only. */
  private fun expandAsModel(node: TreeNode) {
    // A child is expanded and descended into only when its own line is expanded, so a node below a
    // collapsed one stays collapsed even if its flag is set.
    node.children().toList().filter { lineOf(it)?.isExpanded?.value == true }.forEach {
      tree.expandPath(TreePath((it as DefaultMutableTreeNode).path))
      expandAsModel(it)
    }
  }

  /** Rebuilds the shown nodes, keeping the expanded and selected ones (with no filter, the model's expansion), without telling the model. */
  override fun updateStructure() {
    // shown is recomputed before reload so that the reloaded model already answers with the new
    // filter.
    shown = if (pattern.isEmpty()) emptySet() else HashSet<TreeNode>().also { collect(root as TreeNode, it) }
    // The expansion and selection are captured before reload, because reload collapses the tree.
    val expanded = tree.getExpandedDescendants(TreePath(root))?.toList().orEmpty()
    val selection = tree.selectionPaths
    // The selection and expansion listeners check this flag, so the events caused by reload and by
    // the restoring calls below do not overwrite the lines' isSelected and isExpanded.
    tree.putClientProperty(REBUILDING, true)
    try {
      reload()
      expanded.forEach(tree::expandPath)
      // With no filter, the model's own expansion flags are applied on top of what was expanded
      // before.
      if (pattern.isEmpty()) expandAsModel(root as TreeNode)
      tree.selectionPaths = selection
    } finally {
      // Cleared in finally so that a throwing reload or restore cannot leave later user changes
      // unsent to the model.
      tree.putClientProperty(REBUILDING, null)
    }
    ((tree as? TreeTableTree)?.treeTable?.model as? AbstractTableModel)?.fireTableDataChanged()
  }
}

/**
 * Filters the tree's rows by a search field on top of [panel]. The field is always shown or, for the automatic filter,
 * once something is typed; typing in the grid goes to the field, Escape clears it.
 */
fun JComponent.enableFiltering(viewModel: BeTreeGrid, panel: JPanel) {
  // Only a JTree whose model is a DefaultTreeModel is filtered; in any other case the call returns
  // before touching the tree.
  val tree = this as? JTree ?: return
  val model = BeFilteringModel(tree.model as? DefaultTreeModel ?: return, tree)
  tree.model = model
  // Any setting other than ENABLED_FILTER_ALWAYS_VISIBLE, an unset one included, hides the field
  // until text is typed.
  val alwaysVisible = viewModel.configuration.speedSearch.valueOrNull == BeSpeedSearch.ENABLED_FILTER_ALWAYS_VISIBLE
  val field = JTextField().apply { isVisible = alwaysVisible }
  panel.add(field, BorderLayout.NORTH)
  field.document.addDocumentListener(object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = changed()
    override fun removeUpdate(e: DocumentEvent) = changed()
    override fun changedUpdate(e: DocumentEvent) = changed()
    // Runs on every document edit, including the appends and deletions done by the key listener
    // below.
    private fun changed() {
      model.pattern = field.text
      field.isVisible = alwaysVisible || field.text.isNotEmpty()
      model.updateStructure()
      // Showing or hiding the field changes the panel's layout.
      panel.revalidate()
    }
  })
  hostOf(tree).addKeyListener(object : KeyAdapter() {
    override fun keyTyped(e: KeyEvent) {
      val c = e.keyChar
      // Control characters and shortcut chords are ignored. A space is appended only after some
      // text exists, so typing "a b" gives "a b", but a leading space is not appended.
      if (c.isISOControl() || e.isControlDown || e.isAltDown || e.isMetaDown || (c == ' ' && field.text.isEmpty())) return
      field.text += c
      e.consume()
    }

    override fun keyPressed(e: KeyEvent) {
      // Escape and Backspace are handled only while the field has text; otherwise they pass on
      // unconsumed.
      if (field.text.isEmpty()) return
      when (e.keyCode) {
        KeyEvent.VK_ESCAPE -> field.text = ""
        // For example, "abc" becomes "ab", and the document listener refilters the tree to the
        // broader match.
        KeyEvent.VK_BACK_SPACE -> field.text = field.text.dropLast(1)
        else -> return
      }
      e.consume()
    }
  })
}

/** Typing in the grid selects the first row containing the typed text, which the cell renderer highlights. */
fun JComponent.addSpeedSearch() {
  val tree = this as? JTree ?: return
  val host = hostOf(tree)
  // The pattern is kept only in the host's client property, which RdCellRenderer also reads; an
  // absent property counts as empty.
  fun pattern() = host.getClientProperty(SPEED_SEARCH_PATTERN) as? String ?: ""
  fun search(pattern: String) {
    host.putClientProperty(SPEED_SEARCH_PATTERN, pattern)
    // The search runs over the current rows from the top, so a line inside a collapsed parent is
    // not found; when nothing matches, the selection is left as it was.
    if (pattern.isNotEmpty()) (0 until tree.rowCount).firstOrNull {
      lineOf(tree.getPathForRow(it).lastPathComponent)?.text()?.contains(pattern, ignoreCase = true) == true
    }?.let {
      tree.setSelectionRow(it)
      scrollToRow(tree, it)
    }
    // Repaints even for an empty pattern so that an old highlight is drawn away.
    host.repaint()
  }
  host.addKeyListener(object : KeyAdapter() {
    override fun keyTyped(e: KeyEvent) {
      val c = e.keyChar
      // Same key rule as the filter field: a space only extends an existing pattern.
      if (c.isISOControl() || e.isControlDown || e.isAltDown || e.isMetaDown || (c == ' ' && pattern().isEmpty())) return
      search(pattern() + c)
      e.consume()
    }

    override fun keyPressed(e: KeyEvent) {
      if (pattern().isEmpty()) return
      when (e.keyCode) {
        KeyEvent.VK_ESCAPE -> search("")
        KeyEvent.VK_BACK_SPACE -> search(pattern().dropLast(1))
        else -> return
      }
      e.consume()
    }
  })
  host.addFocusListener(object : FocusAdapter() {
    // Losing focus clears the pattern and its highlight, so the next search starts from an empty
    // pattern.
    override fun focusLost(e: FocusEvent) = search("")
  })
}
