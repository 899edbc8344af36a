/*
 * Builds a tabbed demo control in which each tab shows one kind of table, tree or span grid over
 * elements supplied by DemoUITestModel. content lays out the tabs, and each tab calls one private
 * builder with the same lifetime. "Table 3" and "Table with toolbar 1" bind the same selection
 * property from the model. The last tab's tree is built once and then edited by three coroutines
 * launched on the UI dispatcher, which share counters that number the labels of the nodes they
 * add.
 */
package com.jetbrains.rd.ui.bedsl.demo

import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.UI
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeSpanGrid
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeTreeSelection
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.ide.model.uiautomation.DoubleClickBehavior
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.tabbedControl
import com.jetbrains.rd.ui.bedsl.dsl.singleSelectionTable
import com.jetbrains.rd.ui.bedsl.dsl.singleSelectionTableWithToolbar
import com.jetbrains.rd.ui.bedsl.dsl.treeWithCheckBoxes
import com.jetbrains.rd.ui.bedsl.dsl.tableWithCheckBoxes
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.separator
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withColor
import com.jetbrains.rd.ui.bedsl.dsl.init
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.table
import com.jetbrains.rd.ui.bedsl.dsl.tree
import com.jetbrains.rd.ui.bedsl.dsl.BeTableAction
import com.jetbrains.rd.ui.bedsl.dsl.BeTableAddAction
import com.jetbrains.rd.ui.bedsl.dsl.ListNodeProperties
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.util.TreeConfiguration
import com.jetbrains.rd.ui.bedsl.util.TreeSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch

import java.awt.Color
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers

class DemoTreeGridTab(val model: DemoUITestModel) {

	/**
	 * Several tabs put their control in a verticalGrid with a single row sized Fill rather than
	 * placing the control directly.
	 */
	fun content(lifetime: Lifetime): BeControl {
		return tabbedControl(lifetime) {
			tab("Table 1") {
				singleSelectionTable(lifetime)
			}
			tab("Table 2") {
				verticalGrid {
					row(BeSizingType.Fill) {
						checkboxMultiSelectionTable(lifetime)
					}
				}
			}

			// The single-selection table with links; its selection is shared with "Table with toolbar 1".
			tab("Table 3") {
				singleSelectionTable2(lifetime)
			}

			tab("Table with toolbar 1") {
				singleSelectionTable3(lifetime)
			}

			tab("Tree 1") {
				verticalGrid {
					row(BeSizingType.Fill) {
						singleSelectionTree(lifetime)
					}
				}
			}

			tab("Tree 2") {
				verticalGrid {
					row(BeSizingType.Fill) {
						checkboxMultiSelectionTree(lifetime)
					}
				}
			}

			tab("Span grid") {
				spanGrid()
			}

			tab("Tree that changes a lot") {
				verticalGrid {
					row(BeSizingType.Fill) {
						treeThatChangesALot(lifetime)
					}
				}
			}
		}
	}

	/**
	 * One-column table with one label per element, using margins 10, 3, 10, 1; the row lifetime
	 * and node properties go unused.
	 */
	private fun singleSelectionTable(lifetime: Lifetime) = table(
		model.getSingleSelectionTableElements(),
		lifetime,
		TreeConfiguration.oneColumn()
	) { lt, it, treeNodeProperties ->
		listOf(label(it.name).withMargin(10, 3, 10, 1))
	}

	/**
	 * Columns are passed as "name, size" strings. The link's click block is empty, and each row
	 * shows the name as a link and the index as a label.
	 */
	private fun singleSelectionTable2(lifetime: Lifetime) = singleSelectionTable(
		selectionProperty = model.getSingleSelectionTableElement(),
		elements = model.getSingleSelectionTableElements(),
		lifetime = lifetime,
		columns = listOf("a, auto", "b, *")
	) { lt: Lifetime, it: DemoTestElement, lp: ListNodeProperties ->
		listOf(
			link(it.name, lifetime, "prfx", "pstfx") {

			},
			label(it.index.toString())
		)
	}

	/**
	 * Rows with an odd index show name and index labels; rows with an even index show two
	 * separators. For example, index 3 shows "3", while index 4 (and index 0) shows separators. It
	 * uses the viewable element list from the model.
	 */
	private fun singleSelectionTable3(lifetime: Lifetime) = singleSelectionTableWithToolbar(
		selectionProperty = model.getSingleSelectionTableElement(),
		elements = model.getViewableSingleSelectionTableElements(),
		lifetime = lifetime,
		columns = listOf("a, auto", "b, *")
	) { lt: Lifetime, it: DemoTestElement, lp: ListNodeProperties ->
		if (it.index % 2 != 0) {
			listOf(
				label(it.name),
				label(it.index.toString())
			)
		} else {
			listOf(separator(), separator())
		}
	}.init {
		// The add button's factory creates an element named "T1" with index 0. Because 0 is even,
		// every added row renders as two separators.
		buttonWithAction(BeTableAddAction.ADD, { DemoTestElement("T1", 0) })
		// The remove button is typed to DemoTestElement to match the table's element type.
		buttonWithAction<DemoTestElement>(BeTableAction.REMOVE)

		val id = "DemoTreeGridTab.CreatedAction"
		// Both actions get the same id string and this tab instance.
		val action = DemoTreeGridTabSelectFirstActionClosure(id, this@DemoTreeGridTab)
		val action2 = DemoTreeGridTabClearSelectionActionClosure(id, this@DemoTreeGridTab)
		// The same two action instances are placed in both groups, so each group shows the same
		// actions.
		val group = DefaultActionGroup(action, action2)
		val group2 = DefaultActionGroup(action, action2)
		group2.isPopup = true
		// group's actions stand in the toolbar as buttons of their own; group2's text is its button's,
		// which lists both actions in a popup menu.
		group.templatePresentation.text = "MyGroupFromBackend 1"
		group2.templatePresentation.text = "MyGroupFromBackend 2"
		// Each group gets its own toolbar button tied to the given lifetime.
		actionButton(group, lifetime)
		actionButton(group2, lifetime)
	}

	/**
	 * A null node has no children (empty list) and is labelled "empty".
	 */
	private fun singleSelectionTree(lifetime: Lifetime) = tree(
		model.getSingleSelectionTableElements(),
		lifetime,
		TreeConfiguration.oneColumn(),
		{ it?.children ?: arrayListOf() }
	) { lt, it, treeNodeProperties, childProperties ->
		val name = it?.name ?: "empty"
		listOf(label(name))
	}

	/**
	 * A multi-selection tree with checkboxes and no header, wrapped in a collapsible panel titled
	 * "test". Unlike singleSelectionTree, the row builder requires a non-null element (it!!).
	 */
	private fun checkboxMultiSelectionTree(lifetime: Lifetime) = treeWithCheckBoxes(
		model.getMultiSelectionTableElements(),
		lifetime,
		TreeConfiguration.oneColumn(TreeSettings(BeTreeSelection.Multi, hasHeader = false)),
		{ it?.children ?: arrayListOf() }
	) { lt, it, selectionProperties, treeNodeProperties ->
		listOf(label(it!!.name), label(it.index.toString()))
	}.inCollapsiblePanel("test", false)

	/**
	 * Builds the BeTreeGrid directly rather than through the DSL: one Fill column with an empty
	 * header, single selection and a scroll unit of 50. The root's children, in order, are a plain
	 * "fake root" node, the persistent subtree and the dynamic subtree.
	 */
	private fun treeThatChangesALot(lifetime: Lifetime): BeControl {
		val treeConfiguration = BeTreeConfiguration(
			columns = listOf(BeColumnDefinition("", BeUnitSize(BeSizingType.Fill))),
			selection = BeTreeSelection.Single,
			supportsKeyboardNavigation = false,
			childOffset = ChildOffsetSize.DEFAULT,
			rowHoverable = false,
			expandOnFullRowClick = false,
			doubleClickBehavior = DoubleClickBehavior.DEFAULT_IDE,
			scrollUnit = 50
		)
		// The root line itself has no cells.
		val fakeRoot = BeTreeGridLine(mutableListOf())
		fakeRoot.children.add(createTreeNode("fake root"))

		val persistentNode = createPersistentNode()
		val dynamicNode = createDynamicNode(lifetime)

		fakeRoot.children.add(persistentNode)
		fakeRoot.children.add(dynamicNode)

		return BeTreeGrid(
			root = fakeRoot,
			treeConfiguration = treeConfiguration
		).apply {
			// The grid gets a fresh ValidationResult before it is returned.
			validationResult.set(ValidationResult())
		}
	}

	/**
	 * Both loops use the inclusive range 0..childCount, so 10 yields 11 entries each. "node child
	 * 1" gets grand children 0 through 10, and 11 more children "node child 0" through "node child
	 * 10" follow it. That gives 12 children in total, with two labelled "node child 1".
	 */
	private fun createPersistentNode(): BeTreeGridLine {
		val childCount = 10
		return createTreeNode("persistent node").apply {
			children.add(
				createTreeNode("node child 1").apply {
					for (j in 0..childCount) {
						children.add(createTreeNode("grand child $j"))
					}
				}
			)

			for (i in 0..childCount) {
				children.add(createTreeNode("node child $i"))
			}
		}
	}

	/**
	 * getAndUpdate returns the old value, so bigChild is "node child 0" with "grand child 0" and
	 * "grand child 1", and the second child is "node child 1". Both counters end at 2, so labels
	 * added later continue from 2.
	 */
	private fun createDynamicNode(lifetime: Lifetime): BeTreeGridLine {
		val updateDelay = 200L
		val dynamicNode = createTreeNode("dynamic node")
		val childCounter = AtomicReference<Int?>(0)
		val grandChildCounter = AtomicReference<Int?>(0)
		val bigChild = createTreeNode("node child ${childCounter.getAndUpdate { it!! + 1 }}").apply {
			children.add(createTreeNode("grand child ${grandChildCounter.getAndUpdate { it!! + 1 }}"))
			children.add(createTreeNode("grand child ${grandChildCounter.getAndUpdate { it!! + 1 }}"))
		}
		dynamicNode.children.add(bigChild)
		dynamicNode.children.add(createTreeNode("node child ${childCounter.getAndUpdate { it!! + 1 }}"))

		// All three coroutines run on Dispatchers.UI under the given lifetime and receive
		// updateDelay, this tab and the shared counters. The trim closure gets both nodes and both
		// counters.
		lifetime.launch(
			Dispatchers.UI,
			block = DemoTreeGridTabAddNodeChildClosure(updateDelay, dynamicNode, this, childCounter)
		)
		lifetime.launch(
			Dispatchers.UI,
			block = DemoTreeGridTabAddGrandChildClosure(updateDelay, bigChild, this, grandChildCounter)
		)
		lifetime.launch(
			Dispatchers.UI,
			block = DemoTreeGridTabTrimDynamicNodeClosure(updateDelay, bigChild, this, grandChildCounter, dynamicNode, childCounter)
		)
		return dynamicNode
	}

	/**
	 * label(label) calls the DSL label function with the String parameter. The line is marked
	 * expanded so its children are shown.
	 */
	internal fun createTreeNode(label: String) = BeTreeGridLine(listOf(label(label))).apply {
		isExpanded.set(true)
	}

	/**
	 * Two columns, "name,*" and "index,*", with multi-selection and a checkbox per row.
	 */
	private fun checkboxMultiSelectionTable(lifetime: Lifetime) = tableWithCheckBoxes(
		model.getMultiSelectionTableElements(),
		lifetime,
		TreeConfiguration.columnNames(listOf("name,*", "index,*"), TreeSettings(selection = BeTreeSelection.Multi))
	) { lt, it, selectionProperties ->
		listOf(label(it.name), label(it.index.toString()))
	}

	/**
	 * The grid is defined with five "*" columns. Elements go into rows in call order: a column of
	 * 0 starts a new row and any other column appends to the current row. The column argument
	 * therefore only sets the label and whether a row starts.
	 */
	private fun spanGrid(): BeSpanGrid {
		return verticalGrid("*,*,*,*,*") {
			addElement(0, 0, 2)
			addElement(0, 1)
			addElement(0, 2)
			addElement(0, 3, columnSpan = 2)
			addElement(1, 0, columnSpan = 2)
			addElement(1, 1, 2, 2)
			addElement(2, 0)
			addElement(2, 1, 2, 2)
			addElement(3, 0)
			addElement(4, 0, 3)
			addElement(4, 1, columnSpan = 3)
			addElement(4, 2, 2)
			addElement(5, 0)
			addElement(5, 1)
			addElement(6, 0, columnSpan = 3)
		}
	}

	private fun SpanGridBuilder.addElement(row: Int, column: Int, rowSpan: Int = 1, columnSpan: Int = 1) {
		// For example, addElement(1, 1, 2, 2) gives "[1,1]\nColumn span = 2\nRow span = 2", while
		// default spans leave just "[row,column]".
		var text = "[$row,$column]"
		if (columnSpan != 1) text += "\nColumn span = $columnSpan"
		if (rowSpan != 1) text += "\nRow span = $rowSpan"
		val control = label(text, multiline = false).withColor(Color.CYAN)
		// A new row is sized Fill, while children appended to an existing row are sized Fit. Both
		// calls pass the spans and a false flag unchanged.
		if (column == 0) {
			newRowChild(BeSizingType.Fill, BeSizingType.Fit, columnSpan, rowSpan, false) { control }
		} else {
			existingRowChild(BeSizingType.Fit, columnSpan, rowSpan, false) { control }
		}
	}
}
