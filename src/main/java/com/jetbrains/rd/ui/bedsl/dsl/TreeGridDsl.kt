package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeToolbar
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.CommonBehavior
import com.jetbrains.rd.ui.bedsl.dsl.util.Description
import com.jetbrains.rd.ui.bedsl.extensions.bind
import com.jetbrains.rd.ui.bedsl.util.TreeConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

/**
 * ADD and ADD_AFTER_SELECTED share the same common behavior and differ only in their description.
 */
enum class BeTableAddAction {
    @Description("Add") @CommonBehavior(BeCommonBehavior.TABLE_ADD) ADD,
    @Description("Add after selected") @CommonBehavior(BeCommonBehavior.TABLE_ADD) ADD_AFTER_SELECTED,
    @Description("Copy") @CommonBehavior(BeCommonBehavior.TABLE_DUPLICATE) CLONE
}

enum class BeTableAction {
    @Description("Remove") @CommonBehavior(BeCommonBehavior.TABLE_DELETE) REMOVE,
    @Description("Move up") @CommonBehavior(BeCommonBehavior.TABLE_MOVE_UP) MOVE_UP,
    @Description("Move down") @CommonBehavior(BeCommonBehavior.TABLE_MOVE_DOWN) MOVE_DOWN
}

/** Selection and expansion of one line, kept in step with the line. */
class ListNodeProperties {
    val isSelected: IProperty<Boolean> = Property(false)
    val isExpanded: IProperty<Boolean> = Property(false)
}

/** What the table actions of a toolbar work on: the list control, its elements and the selected one. */
class TreeGridActionData<T>(
    val lifetime: Lifetime,
    val list: BeControl,
    val collection: IMutableViewableList<T>,
    val selectedElement: IProperty<T?>
)

/**
 * The arguments are the line's lifetime, the element, the line's properties, and the properties of
 * its children's lines.
 */
private typealias Cells<T> = (Lifetime, T, ListNodeProperties, List<ListNodeProperties>) -> List<BeControl>

/**
 * Each element becomes a line (with its children's lines) whose cells [cells] makes; lines follow the changes of a
 * viewable [elements] list, and the selected line follows [selection] both ways.
 */
private fun <T> treeGrid(
    elements: List<T>,
    lifetime: Lifetime,
    configuration: TreeConfiguration,
    showAsList: Boolean,
    getChildren: (T) -> List<T>,
    cells: Cells<T>,
    selection: IProperty<T?>? = null
): BeTreeGrid {
    fun node(lt: Lifetime, element: T): Pair<BeTreeGridLine, ListNodeProperties> {
        // Children are built first so their properties can be passed to the parent's cells.
        val children = getChildren(element).map { node(lt, it) }
        // a tree shows its nested lines expanded, unless [cells] says otherwise
        val properties = ListNodeProperties().apply { isExpanded.value = !showAsList }
        val line = BeTreeGridLine(cells(lt, element, properties, children.map { it.second }))
        // Child lines keep the order getChildren gives.
        children.forEach { line.children.add(it.first) }
        // These bindings live as long as lt, so they end when the element leaves the list.
        properties.isSelected.bind(lt, line.isSelected)
        properties.isExpanded.bind(lt, line.isExpanded)
        return line to properties
    }

    /**
     * The root has no cells and only holds the top-level lines.
     */
    val root = BeTreeGridLine(emptyList())
    (elements as? IViewableList<T> ?: ViewableList(elements.toMutableList())).view(lifetime) { lt, i, element ->
        val line = node(lt, element).first
        // Inserting at i keeps the lines in the same order as the elements.
        root.children.add(i, line)
        // When the element is removed, its line goes too.
        lt.onTermination { root.children.remove(line) }
        if (selection != null) {
            // Elements are compared with ==, so every line whose element equals the selection is
            // shown as selected.
            selection.advise(lt) { line.isSelected.value = it == element }
            // A deselect clears the selection only while it still names this element. Moving the
            // selection to another line first is therefore not undone.
            line.isSelected.change.advise(lt) {
                if (it) selection.value = element
                else if (selection.value == element) selection.value = null
            }
        }
    }
    return BeTreeGrid(root, configuration.toModel(showAsList))
}

private fun <T> tableCells(cells: (Lifetime, T, ListNodeProperties) -> List<BeControl>): Cells<T> = { lt, e, p, _ -> cells(lt, e, p) }

/** Puts a check box that selects the line in front of the first cell. */
private fun <T> withCheckBox(cells: Cells<T>): Cells<T> = { lt, e, p, c ->
    val row = cells(lt, e, p, c)
    listOf(horizontalGrid {
        // The check box is bound to isSelected, so checking it selects the line.
        column { checkbox("", p.isSelected, lt).withMargin(BeMarginsBuilder.checkBoxInTreeMargin) }
        // The first cell fills the remaining width. With no cells the line holds only the check
        // box.
        row.firstOrNull()?.let { column(BeSizingType.Fill) { it } }
    }) + row.drop(1)
}

/**
 * Tables have no children, so every element is a top-level line.
 */
fun <T> table(elements: List<T>, lifetime: Lifetime, configuration: TreeConfiguration, cells: (Lifetime, T, ListNodeProperties) -> List<BeControl>) =
    treeGrid(elements, lifetime, configuration, true, { emptyList() }, tableCells(cells))

fun <T> tableWithCheckBoxes(elements: List<T>, lifetime: Lifetime, configuration: TreeConfiguration, cells: (Lifetime, T, ListNodeProperties) -> List<BeControl>) =
    treeGrid(elements, lifetime, configuration, true, { emptyList() }, withCheckBox(tableCells(cells)))

/** [cells] also gets the properties of the element's children. */
fun <T> tree(elements: List<T>, lifetime: Lifetime, configuration: TreeConfiguration, getChildren: (T) -> List<T>, cells: Cells<T>) =
    treeGrid(elements, lifetime, configuration, false, getChildren, cells)

fun <T> treeWithCheckBoxes(elements: List<T>, lifetime: Lifetime, configuration: TreeConfiguration, getChildren: (T) -> List<T>, cells: Cells<T>) =
    treeGrid(elements, lifetime, configuration, false, getChildren, withCheckBox(cells))

/** A table whose selected line follows [selectionProperty]; [columns] are "name,size" pairs. */
fun <T> singleSelectionTable(
    selectionProperty: IProperty<T?>,
    elements: List<T>,
    lifetime: Lifetime,
    columns: List<String>,
    cells: (Lifetime, T, ListNodeProperties) -> List<BeControl>
) = treeGrid(elements, lifetime, TreeConfiguration.columnNames(columns), true, { emptyList() }, tableCells(cells), selectionProperty)

/** [singleSelectionTable] in a toolbar that holds the data its table actions work on (see [init]). */
fun <T> singleSelectionTableWithToolbar(
    selectionProperty: IProperty<T?>,
    elements: IMutableViewableList<T>,
    lifetime: Lifetime,
    columns: List<String>,
    cells: (Lifetime, T, ListNodeProperties) -> List<BeControl>
): BeToolbar {
    val table = singleSelectionTable(selectionProperty, elements, lifetime, columns, cells)
    val toolbar = BeToolbar(table)
    // The data is created only if the toolbar has no extension under this key yet.
    toolbar.getOrCreateExtension("ToolbarTableActionData") { TreeGridActionData(lifetime, table, elements, selectionProperty) }
    return toolbar
}

/**
 * The builder works on this toolbar, and the same toolbar is returned.
 */
fun BeToolbar.init(build: BeToolbarBuilder.() -> Unit) = apply { BeToolbarBuilder(this).build() }
