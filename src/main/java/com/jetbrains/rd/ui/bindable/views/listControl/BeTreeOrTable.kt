/*
 * Builds the Swing view for a backend tree-grid model and keeps the two in sync for as long as the
 * given lifetime lives. A grid with one column becomes a single BeTree; with more columns it
 * becomes a BeTreeTable, which gets a BackendRowSorter when any column is sortable. Either one
 * sits in a scroll pane inside the panel that tryGetComponent returns. The constructor applies the
 * configuration and wires the listeners, then mirrors the backend line lists into
 * DefaultMutableTreeNodes through the recursive subscribeChildrenToUpdates. Each node binds its
 * expanded and selected state through per-node UpdateFlagOnItem flags, which it shares with the UI
 * listeners. Filtering models are refreshed at once while the tree is small and through a
 * debounced EDT queue once it grows.
 */
package com.jetbrains.rd.ui.bindable.views.listControl

import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.ui.ClientProperty
import com.intellij.ui.FilteringTree
import com.intellij.ui.ScrollingUtil
import com.intellij.ui.TableUtil
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.ui.treeStructure.treetable.TreeTableModelAdapter
import com.intellij.ui.treeStructure.treetable.TreeTableTree
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.tree.ExpandOnDoubleClick
import com.intellij.util.ui.tree.TreeUtil
import com.intellij.util.ui.update.DebouncedUpdates
import com.jetbrains.ide.model.uiautomation.BeBackendContextMenu
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeTreeSelection
import com.jetbrains.ide.model.uiautomation.DoubleClickBehavior
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationTrigger
import com.jetbrains.rd.ui.addMouseMotionListener
import com.jetbrains.rd.ui.addTreeModelListener
import com.jetbrains.rd.ui.addTreeSelectionListener
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlagOnItem
import com.jetbrains.rd.ui.bedsl.extensions.bindFocus
import com.jetbrains.rd.ui.bindable.BeActionSupport
import com.jetbrains.rd.ui.bindable.getRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.RdCellEditor
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.RdCellRenderer
import com.jetbrains.rd.ui.bindable.views.utils.PassFocusThroughTo
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdclient.ui.bindableUi.views.utils.resizeParentPopup
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toSideBorder
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toSwingBorder

import java.awt.BorderLayout
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.event.MouseEvent
import java.util.Collections

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.ListSelectionModel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.Dispatchers

/**
 * The overall hierarchy looks like this:
 * - [JPanel]
 * - - [JBScrollPane]
 * - - - [TreeTable] with its [TreeTableTree] for several columns, or a [BeTree] for a single column
 */
internal class BeTreeOrTable(lifetime: Lifetime, internal val viewModel: BeTreeGrid) {
  companion object {
    private val logger = Logger.getInstance(BeTreeOrTable::class.java)
    // TODO: choose suitable number
    private const val MAX_SYNCHRONOUS_UPDATES = 30
  }

  /**
   * Outer component handed to callers. It is assigned once the tree or table exists, and filtering
   * attaches to it.
   */
  private val panel: JPanel
  /**
   * Per-node reentrancy flag. The UI selection listener and bindSelection both use it, so a
   * selection pushed from the backend is not sent back to it.
   */
  private val selectionUpdateFromUi = UpdateFlagOnItem<DefaultMutableTreeNode>()
  private val expandedUpdateFromUi = UpdateFlagOnItem<DefaultMutableTreeNode>()

  /**
   * Created before the tree or table because BeTreeTable receives it as a constructor argument.
   */
  private val scrollPane = JBScrollPane()
  /**
   * Debounced refilter. Requests within 100 ms collapse to the latest tree, run on the EDT and are
   * bound to the lifetime's coroutine scope.
   */
  private val updateQueue = DebouncedUpdates
    .forScope<JTree>(lifetime.coroutineScope, "BeTreeOrTable updates", 100.milliseconds)
    .withContext(Dispatchers.EDT)
    .runLatest { tree -> updateTree(tree) }

  init {
    // The same alignment list goes to the renderer, to every column and to the cell editor, so all
    // three lay out cells the same way.
    val columnAlignments = viewModel.configuration.columnDefinitions.map { it.alignment }
    val treeTableCellRenderer = RdCellRenderer(
      columnAlignments,
      isHighlightPattern = viewModel.configuration.speedSearch.valueOrNull == BeSpeedSearch.ENABLED_HIGHLIGHT
    )
    // One column object per backend definition. Its index is the definition's position.
    val columns = viewModel.configuration.columnDefinitions.mapIndexed { index, rdColumnDefinition ->
      TreeGridListColumn(
        treeTableCellRenderer,
        rdColumnDefinition,
        index,
        columnAlignments
      )
    }.toTypedArray()
    // Invisible root with no user object, since isRootVisible is turned off below; top-level lines
    // are inserted under it.
    val root = DefaultMutableTreeNode(null)
    val showAsList = viewModel.configuration.showAsList
    val singleColumn = viewModel.configuration.columnDefinitions.size == 1
    // More than one column yields a TreeTable, otherwise a plain Tree, which is then both the tree
    // and the component.
    val (treeModel, tree, component) = buildTreeOrTableCore(lifetime, columns, root, showAsList, viewModel)

    panel = BeTreeOrTableClosure(component, showAsList, tree, this, BorderLayout())

    scrollPane.setViewportView(component)
    panel.add(scrollPane, BorderLayout.CENTER)

    ClientProperty.put(scrollPane, UIUtil.KEEP_BORDER_SIDES, toSideBorder(viewModel.configuration.showBorders))
    scrollPane.border = toSwingBorder(viewModel.configuration.showBorders)
    // it's not a JTable/TreeTable if we have a single column
    if (component is TreeTable) {
      // A table takes a list-selection mode; Multi maps to multiple intervals.
      val selectionMode =
        if (viewModel.configuration.selection == BeTreeSelection.Multi) ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        else ListSelectionModel.SINGLE_SELECTION
      //set selection model before enabling cell selection
      component.setSelectionMode(selectionMode)
      // Focus belongs to the table, not to the tree embedded in it.
      component.tree.isRequestFocusEnabled = false
      component.border = JBUI.Borders.empty()
      // Cyclic scrolling actions are installed only in list mode and only when the backend asks
      // for them.
      if (showAsList && viewModel.configuration.infiniteCycleScroll.valueOrDefault(false)) {
        ScrollingUtil.installActions(component)
      }

      //enable cell selection for auto-started editing of multi-column tables
      if (!singleColumn && viewModel.configuration.autoStartEditing) {
        // cellSelectionEnabled is what autoStartOnSelection checks before it picks an editable
        // cell.
        component.setCellSelectionEnabled(true)
      }
    }
    if (component is Tree) {
      val visibleRowCount = viewModel.configuration.visibleRowsCount
      val selectionMode = if (viewModel.configuration.selection == BeTreeSelection.Multi)
        TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION else TreeSelectionModel.SINGLE_TREE_SELECTION
      component.selectionModel.selectionMode = selectionMode
      // A zero or negative count keeps the tree's default row count.
      if (visibleRowCount > 0)
        component.visibleRowCount = visibleRowCount
      if (viewModel.configuration.showAsList) {
        component.additionalRowsCount = 0
      }
    }

    // pass focus from the scroll pane through to the component
    scrollPane.addFocusListener(PassFocusThroughTo(component))
    // Renderer, editor and row height are set on the tree in both layouts, so a table renders
    // through its embedded tree.
    tree.cellRenderer = treeTableCellRenderer
    tree.cellEditor = RdCellEditor(tree, columnAlignments)
    tree.setRowHeight(0)  // let the renderer determine each row's height
    component.addKeyListener(toggleCheckboxOnSpaceBar())

    addFocusBehavior(component, tree)
    // The navigate action is replaced by a backend action when the context menu names a
    // double-click action id that resolves.
    navigateOnDoubleClick(viewModel.configuration.doubleClickBehavior, overrideNavigateIfDoubleClickActionIdSet(component, viewModel)).installOn(component)
    if (viewModel.configuration.doubleClickBehavior == DoubleClickBehavior.ALWAYS_EXECUTE_SIGNAL) {
      // In this mode a double click only fires the signal and no longer expands or collapses
      // nodes.
      ExpandOnDoubleClick.NEVER.installOn(tree)
    }
    component.addMouseListener(viewModel.sendMouseClickToModel())
    component.addKeyListener(viewModel.sendKeyboardEnterToModel())
    if (viewModel.configuration.autoStartEditing) {
      component.enableStartEditingOnFocus(viewModel, lifetime)
    }

    viewModel.configuration.backendContextMenu?.let {
      component.addBackendContextMenu(lifetime, it.backendMenuGroupId)
    }

    tree.isEditable = true
    tree.isRootVisible = false
    tree.setChildIndent(viewModel.configuration.childOffsetSize)
    // Shares selectionUpdateFromUi with bindSelection; the expand listener likewise shares
    // expandedUpdateFromUi with bindExpanded.
    tree.addTreeSelectionListener(sendSelectionToModel(selectionUpdateFromUi, logger, viewModel.configuration.selection == BeTreeSelection.Multi))
    tree.addTreeWillExpandListener(sendExpandToModel(expandedUpdateFromUi, logger))
    tree.showsRootHandles = !showAsList
    tree.isExpandableItemsEnabled = !showAsList

    // Both listeners are created once and swapped whenever autoScroll changes. Each branch removes
    // the other listener first, so at most the chosen one is active.
    val autoScrollToEndListener = autoScrollToEnd(tree)
    val autoScrollToSelectionListener = autoScrollToSelection(tree)
    viewModel.configuration.autoScroll.advise(lifetime) {
      when (it) {
        BeScrollSettings.AUTOSCROLL_TO_END -> {
          tree.removeTreeSelectionListener(autoScrollToSelectionListener)
          treeModel.addTreeModelListener(lifetime, autoScrollToEndListener)
        }
        BeScrollSettings.AUTOSCROLL_TO_SELECTION -> {
          treeModel.removeTreeModelListener(autoScrollToEndListener)
          tree.addTreeSelectionListener(lifetime, autoScrollToSelectionListener)
        }
        else -> {
          treeModel.removeTreeModelListener(autoScrollToEndListener)
          tree.removeTreeSelectionListener(autoScrollToSelectionListener)
        }
      }
    }



    // The hover listener is added, for the whole lifetime, each time the value becomes true.
    viewModel.configuration.selectOnMouseOver.advise(lifetime) {
      if (it) {
        component.addMouseMotionListener(
          lifetime,
          component.getMouseMotionListener()
        )
      }
    }

    addFiltersAndSpeedSearchIfNecessary(tree)

    // Starts mirroring the top-level lines. Only this level passes the real visibleRowsCount.
    subscribeChildrenToUpdates(lifetime, tree, component, treeModel, root, viewModel.fakeRoot.children, viewModel.configuration.visibleRowsCount)
    viewModel.bindFocus(lifetime, component)
    viewModel.enabled.advise(lifetime) { component.isEnabled = it }

    // Captured after the configured border is set, so a passed or unknown validation state
    // restores it.
    val currentBorder = scrollPane.border
    viewModel.validationResult.advise(lifetime) {
      scrollPane.border = when (it.state) {
        // The error and warning colours depend on whether the scroll pane has focus when the
        // result arrives.
        ValidationStates.validationError ->   JBUI.Borders.customLine(JBUI.CurrentTheme.Focus.errorColor(scrollPane.hasFocus()))
        ValidationStates.validationWarning -> JBUI.Borders.customLine(JBUI.CurrentTheme.Focus.warningColor(scrollPane.hasFocus()))
        ValidationStates.validationPassed ->  currentBorder
        else ->                               currentBorder
      }

      component.toolTipText = it.resultMessage
    }

    // Fired only after the validation handler above is in place, so the first result is shown.
    viewModel.revalidate.fire(ValidationTrigger.ValueChanged)
    viewModel.bindDefaultProperties(lifetime, component)
  }

  private fun addFocusBehavior(component: JComponent, tree: Tree) {
    component.addFocusListener(onFocusAddSelectionIfNotSet(component, tree, viewModel))
    component.addFocusListener(sendFocusGainedToModel(component, viewModel))
    // Tab leaves the component unless a multi-column table auto-starts editing; there the table's
    // own Tab handling between cells stays.
    if (viewModel.configuration.columnDefinitions.size == 1 || !viewModel.configuration.autoStartEditing) {
      setChangeFocusOnTab(component)
    }
  }

  /**
   * Copies the focus manager's default traversal keys onto the component, so Tab and Shift+Tab
   * move focus instead of being taken by the tree or table.
   */
  private fun setChangeFocusOnTab(component: JComponent) {
    component.setFocusTraversalKeys(
      KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
      KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS)
    )

    component.setFocusTraversalKeys(
      KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
      KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS)
    )
  }

  private fun addFiltersAndSpeedSearchIfNecessary(component: JComponent) {
    // Both filter modes install filtering over the panel; highlight mode only adds speed search;
    // anything else, null included, adds nothing.
    when (viewModel.configuration.speedSearch.valueOrNull) {
      BeSpeedSearch.ENABLED_FILTER_AUTO, BeSpeedSearch.ENABLED_FILTER_ALWAYS_VISIBLE ->
        component.enableFiltering(viewModel, panel)
      BeSpeedSearch.ENABLED_HIGHLIGHT ->
        component.addSpeedSearch()
      else ->
        Unit
    }
  }

  /**
   * Returns null unless the backend menu exists, names a double-click action id and that id
   * resolves to a backend action.
   */
  private fun overrideNavigateIfDoubleClickActionIdSet(component: Component, viewModel: BeTreeGrid): ((MouseEvent) -> Unit)? {
    var navigateOverride: ((MouseEvent) -> Unit)? = null
    viewModel.configuration.backendContextMenu?.let { menu: BeBackendContextMenu ->
      menu.doubleClickActionId?.let { actionId ->
        BeActionSupport.getInstance().tryFindBackendAction(menu.backendMenuGroupId, actionId)
          ?.let { action ->
            navigateOverride = {
              ActionUtil.invokeAction(action, component, "unknown", it, null)
            }
          }
      }
    }

    return navigateOverride
  }

  private fun scheduleRefilter(tree: JTree, visibleRowsCount: Int) {
    // Only filtering models need a refilter; other models return right away.
    val model = tree.model as? FilteringTree.SearchTreeModel<*, *> ?: return
    val root = tree.model.root
    val loadedRowsCount = tree.model.getChildCount(root)
    if (loadedRowsCount < min(visibleRowsCount, MAX_SYNCHRONOUS_UPDATES)) {
      model.updateStructure()
    }
    else {
      updateQueue.queue(tree)
    }
  }

  /**
   * Run by updateQueue. It rebuilds the filtered structure, then resizes any enclosing popup to
   * the new content.
   */
  private fun updateTree(tree: JTree) {
    val model = tree.model as? FilteringTree.SearchTreeModel<*, *> ?: return
    model.updateStructure()
    tree.resizeParentPopup(relayout = true, revalidate = true)
  }

  /**
   * Produces a triple of:
   * 1. [DefaultTreeModel] used by [Tree].
   *    It's either a [ListTreeTableModelOnColumns] or [DefaultTreeModel] directly.
   * 2. [Tree]: single-column [BeTree] or the tree of a multi-column [BeTreeTable].
   * 3. [JComponent] the actual to-be-viewed UI component: basically, either 2 or its wrapper with all the installed stuff.
   */
  private fun buildTreeOrTableCore(
    lifetime: Lifetime,
    columns: Array<TreeGridListColumn>,
    root: DefaultMutableTreeNode,
    showAsList: Boolean,
    viewModel: BeTreeGrid
  ): Triple<DefaultTreeModel, Tree, JComponent> {
    return if (columns.size > 1) {
      val tableModel = ListTreeTableModelOnColumns(root, columns)
      val component = BeTreeTable(lifetime, tableModel, showAsList, columns, viewModel, scrollPane)
      val tree = component.tree
      // The header is dropped when every column name is blank or the configuration turns headers
      // off.
      if (columns.all{ it.columnDefinition.columnName.isBlank() } || !viewModel.configuration.hasHeader) {
        component.tableHeader = null
      }

      // Sorting is delegated to the backend. Changed sort keys are written to viewModel.sortKeys,
      // and viewToModelMap maps rows back.
      val sortableColumns = columns.map { it.columnDefinition.isSortable }.toTypedArray()
      if (sortableColumns.any { it }) {
        component.rowSorter = BackendRowSorter(lifetime, component.model, sortableColumns, viewModel.viewToModelMap,
                                           onSortKeysChanged = { viewModel.sortKeys.set(it) } )
      }

      Triple(tableModel, tree, component)
    }
    else {
      val treeModel = DefaultTreeModel(root)
      val tree = BeTree(lifetime, treeModel, showAsList, viewModel)
      Triple(treeModel, tree, tree)
    }
  }

  /**
   * Each column control whose renderer reports an update fires nodeChanged, so the row is
   * repainted and resized. The subscription ends with the node's lifetime.
   */
  private fun invalidateTreeOnRendererUpdate(
    line: BeTreeGridLine,
    lifetime: Lifetime,
    treeModel: DefaultTreeModel,
    newChild: DefaultMutableTreeNode
  ) {
    line.columnElements.forEach { control ->
      getRenderer(control)?.addUpdate(control, lifetime) {
        treeModel.nodeChanged(newChild)
      }
    }
  }

  private fun subscribeChildrenToUpdates(
    parentLifetime: Lifetime,
    tree: Tree,
    component: JComponent,
    treeModel: DefaultTreeModel,
    parent: DefaultMutableTreeNode,
    children: IMutableViewableList<BeTreeGridLine>,
    visibleRowsCount: Int
  ) {
    // The indent grows with tree depth, which makes nested calls readable in trace logs.
    val name = spaces(parent.level) + "subChildren"
    logger.trace { "$name (${parent.toLog()})" }
    // Runs once per line added at index i. nodeLifetime ends when that line leaves the list, which
    // removes the node again.
    children.view(parentLifetime) { nodeLifetime, i, line ->
      logger.trace { "$name newUserObject ${line.propsToLog()}" }
      var newChild = DefaultMutableTreeNode(line)
      treeModel.insertNodeInto(newChild, parent, i)
      // a filtering model may hold its own node for this line
      @Suppress("UNCHECKED_CAST")
      newChild = (tree.model as? FilteringTree.SearchTreeModel<DefaultMutableTreeNode, BeTreeGridLine>)?.getNode(line) ?: newChild
      logger.trace { "$name newChild (${parent.toLog()}):(${newChild.toLog()})" }
      // Children are mirrored recursively under the node just inserted; nested levels pass 0 rows,
      // so their refilters always queue.
      subscribeChildrenToUpdates(nodeLifetime, tree, component, treeModel, newChild, line.children, 0)
      // A node without children cannot be expanded, so expansion waits for the first child. When
      // child 0 arrives under the root or under an expanded line, the parent path is expanded.
      if (i == 0 && (parent.isRoot || parent.line().isExpanded().value)) {
        logger.trace { "$name expand parent path (${parent.toLog()})" }
        tree.expandPath(TreePath(parent.path))
      }
      // The node handed to these bindings may be the filtering model's own node rather than the
      // one inserted above.
      invalidateTreeOnRendererUpdate(line, nodeLifetime, treeModel, newChild)
      bindExpanded(nodeLifetime, line, name, newChild, tree)
      bindSelection(nodeLifetime, component, line, newChild)
      nodeLifetime.onTermination { treeModel.removeNodeFromParent(newChild) }
      // Called after each insertion, so a large batch of lines ends in one debounced refilter.
      scheduleRefilter(tree, visibleRowsCount)
    }
  }

  // First we subscribe to control to set selected and expanded states from backend to ui.

  // Insert into a tree before children are fully subscribed in order to have correct expand state before expanding.

  // When we collapse/expand tree, TreeSelectionListener is called for each child.
  // We use reentrancy flag not to process such events and not to send them to backend.
  private fun bindExpanded(lifetime: Lifetime, line: BeTreeGridLine, logPath: String, newChild: DefaultMutableTreeNode, tree: Tree) {
    // Backend-driven expand or collapse runs inside expandedUpdateFromUi, so the resulting
    // will-expand events are not sent back.
    line.isExpanded().advise(lifetime) { isExpand ->
      expandedUpdateFromUi.ignoreOnReentrancy(newChild) {

        val pathToNewChild = TreePath(newChild.path)

        // Changing a node's state while an ancestor is collapsed would expand the hidden path, so
        // the change is skipped.
        if (!tree.isExpanded(pathToNewChild.parentPath)) {
          // don't alter the expand state while the parent is collapsed
          logger.trace {"$logPath path to (${newChild.toLog()}) has collapsed nodes. Ignoring." }
          return@ignoreOnReentrancy
        }

        if (isExpand) {
          logger.trace {"$logPath expand path (${newChild.toLog()})" }
          tree.expandPath(pathToNewChild)
        } else {
          logger.trace {"$logPath collapse path (${newChild.toLog()})" }
          tree.collapsePath(pathToNewChild)
        }
      }
    }
  }

  /**
   * Selection is only ever added here: a line going unselected does not deselect its node.
   */
  private fun bindSelection(lifetime: Lifetime, component: JComponent, line: BeTreeGridLine, newChild: DefaultMutableTreeNode) {
    logger.trace { "bindSelection (${newChild.toLog()})" }

    // A line that is already selected when subscribed is selected at once; this first call runs
    // outside the reentrancy guard.
    if (line.isSelected().value) {
      selectNode(component, newChild, "static")
    }
    line.isSelected().advise(lifetime) { isSelected ->
      selectionUpdateFromUi.ignoreOnReentrancy(newChild) {
        if (isSelected) selectNode(component, newChild, "dynamic")
      }
    }
  }

  private fun selectNode(component: JComponent, newChild: DefaultMutableTreeNode, logAction: String) {
    logger.trace { "selectNode $logAction (${newChild.toLog()})" }
    // For a multi-column table the row index is looked up in the table's tree and turned into the
    // table's view row, which a row sorter may order differently.
    if (component is TreeTable) {
      // The row is found in the embedded tree, which follows model order, then converted to the
      // view row in case a sorter reorders rows.
      val row = TreeUtil.getRowForNode(component.tree, newChild)
      TableUtil.selectRows(component, intArrayOf(component.convertRowIndexToView(row)))
      // Gets the unconverted row.
      component.autoStartOnSelection(row)
    }
    // With a single column the component is a [Tree]:
    // select the node's path, scrolling to it when autoscroll is on.
    if (component is JTree) {
      val path = TreeUtil.getPathFromRoot(newChild)
      // Any autoScroll value other than DO_NOT_AUTOSCROLL selects through TreeUtil.selectPath,
      // which also scrolls. A null value or DO_NOT_AUTOSCROLL only makes the path visible and
      // selects it.
      viewModel.configuration.autoScroll.valueOrNull?.takeUnless { it == BeScrollSettings.DO_NOT_AUTOSCROLL }?.let {
        TreeUtil.selectPath(component, path, false)!!
      } ?: run {
        component.makeVisible(path)
        component.selectionPath = path
      }
    }
  }

  /**
   * Acts only for tables with cell selection and autoStartEditing. Column 0 is selected at once,
   * then the row and the first editable column are selected again later on the EDT.
   */
  private fun TreeTable.autoStartOnSelection(row: Int) {
    if (cellSelectionEnabled && viewModel.configuration.autoStartEditing) {
      val colSelectModel: ListSelectionModel = columnModel.selectionModel
      colSelectModel.clearSelection()
      colSelectModel.addSelectionInterval(0, 0)

      val tableModel: TreeTableModelAdapter? = model as? TreeTableModelAdapter
      val columns = Collections.list(columnModel.columns)

      // Runs after the current event is handled, then re-applies the row and the column-0
      // selection before choosing the editing cell.
      ApplicationManager.getApplication().invokeLater {
        TableUtil.selectRows(this, intArrayOf(row))

        colSelectModel.clearSelection()
        colSelectModel.addSelectionInterval(0, 0)

        // Columns are scanned in view order, and editability is checked by model index. When none
        // is editable, column 0 is used.
        val firstEditableCol = columns.firstOrNull {
          tableModel?.isCellEditable(row, it.modelIndex) ?: false
        }

        // Under Multi selection the toggle flag is true.
        changeSelection(row,
          firstEditableCol?.modelIndex ?: 0,
          false,
          viewModel.configuration.selection == BeTreeSelection.Multi
        )
      }
    }
  }

  /**
   * Always returns the panel built in init, so it is never null.
   */
  fun tryGetComponent(): JComponent = panel
}
