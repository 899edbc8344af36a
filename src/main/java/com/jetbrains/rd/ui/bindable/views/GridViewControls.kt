/*
 * Turns layout controls (grids, span grids, scrollable panels, tabs, toolbars, spacers,
 * separators) into Swing containers, and paints grids and separators inside tree or table cells.
 * Grid and span grid views are MigLayout panels made by migPanel; rebuildOn empties and refills
 * them for each new value of the items property, so each child view is bound to that value's
 * lifetime. Tabs and toolbar bars instead follow viewable lists item by item, adding one view at
 * its index and removing it when that item's lifetime ends. The renderers build a new panel on
 * every reset and hand each cell's content to renderControl.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.ui.components.JBScrollPane
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeOrientation
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeSpanGrid
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.BeToolbar
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.getRenderer
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.renderControl
import com.jetbrains.rd.ui.bindable.views.listControl.utils.BeGridUI
import com.jetbrains.rd.ui.bindable.views.utils.BeMarginDirection
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.ui.bindable.views.utils.marginTypeToString
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IViewableList
import net.miginfocom.swing.MigLayout
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JTabbedPane
import javax.swing.Scrollable
import javax.swing.ScrollPaneConstants

/**
 * MigLayout track constraint that lets a row or column take spare room and stretches its
 * components; the span grid also searches its column string for it.
 */
private const val FILL = "[grow, fill]"
/**
 * A Fill size gives FILL and any other unit gives fit, by default "[]" (sized to content); e.g. a
 * Fill item then another item joins to "[grow, fill][]".
 */
private fun BeUnitSize.constraint(fit: String = "[]") = if (unit == BeSizingType.Fill) FILL else fit

/**
 * Transparent, so the parent's background shows through; the model's default properties are bound
 * to the panel itself.
 */
private fun migPanel(lifetime: Lifetime, viewModel: BeControl, layout: MigLayout) =
  JPanel(layout).apply { isOpaque = false; viewModel.bindDefaultProperties(lifetime, this) }

/** Rebuilds this panel with [fill] for each value of the grid items, every value with its own lifetime. */
private fun <T : Any> JPanel.rebuildOn(lifetime: Lifetime, items: IOptProperty<List<T>>, fill: (Lifetime, List<T>) -> Unit) =
  items.view(lifetime) { lt, list ->
    removeAll()
    // fill adds the new children under the rebuild lifetime lt, so views of the previous list are
    // bound to a lifetime that has already ended.
    fill(lt, list)
    // removeAll and add do not lay out a panel that is already shown; revalidate does.
    revalidate()
    // Clears the pixels of removed children where the new layout covers less area.
    repaint()
  }

/** A vertical grid puts each item in a row of one stretched column, a horizontal grid in a column; Fill items take the spare room. */
class GridViewControl : ViewBinder<BeGrid>, IRendererOwner<BeGrid> {
  /**
   * A new renderer on each call; GridRenderer keeps no state between resets.
   */
  override fun getRenderer(viewModel: BeGrid): ITreeGridRenderer<BeGrid> = GridRenderer()

  override fun bind(viewModel: BeGrid, lifetime: Lifetime): JComponent {
    val vertical = viewModel.orientation == BeOrientation.Vertical
    // No outer insets, gaps of 6 across and 4 down, invisible children take no room (hidemode 3);
    // flowy stacks the children down one column instead of across one row.
    val layout = MigLayout("insets 0, gap 6 4, hidemode 3, novisualpadding" + if (vertical) ", flowy" else "")
    return migPanel(lifetime, viewModel, layout).apply {
      // Each new items list resets the track constraints and re-adds all views.
      rebuildOn(lifetime, viewModel.items) { lt, items ->
        val sizes = items.joinToString("") { it.size.constraint() }
        // Vertical: one stretched column and one row per item; horizontal: one column per item and
        // a single row that grows with its items centred, e.g. a Fill item then another item gives
        // columns "[grow, fill][]".
        if (vertical) layout.setConstraints(FILL, sizes) else layout.setConstraints(sizes, "[grow, center]")
        // "grow" lets a Fill item take its whole cell; other items keep their preferred size
        // inside the cell.
        items.forEach { add(it.content.getView(lt), if (it.size.unit == BeSizingType.Fill) "grow" else "") }
      }
    }
  }

  private fun MigLayout.setConstraints(columns: String, rows: String) {
    columnConstraints = columns
    rowConstraints = rows
  }
}

/** Paints the grid's cells side by side (or one below the other) with their own renderers; edits them alike. */
class GridRenderer : ITreeGridRenderer<BeGrid> {
  /**
   * A missing items value counts as an empty list, so such a grid paints as an empty panel and
   * contains no editor.
   */
  private fun cells(grid: BeGrid) = grid.items.valueOrNull.orEmpty().map { it.content }

  /**
   * Always true; containsEditor decides per grid whether any cell can actually be edited.
   */
  override val isEditable: Boolean get() = true
  /**
   * True only when some cell has a renderer that is editable and itself contains an editor; a cell
   * without a renderer counts as false.
   */
  override fun containsEditor(model: BeGrid) = cells(model).any { c -> getRenderer(c)?.let { it.isEditable && it.containsEditor(c) } == true }

  /**
   * Any cell change reruns update for the whole grid cell; only the cells present at call time are
   * subscribed.
   */
  override fun addUpdate(element: BeGrid, lifetime: Lifetime, update: () -> Unit) =
    cells(element).forEach { c -> getRenderer(c)?.addUpdate(c, lifetime, update) }

  /**
   * component is the host tree or table; it supplies the background and is passed on to each
   * cell's renderControl.
   */
  override fun reset(component: JComponent?, value: BeGrid, settings: RdCellSettings): JComponent {
    val flowy = if (value.orientation == BeOrientation.Vertical) ", flowy" else ""
    // Tighter gap of 3 than the bound view's 6 and 4, and no track constraints, so spare room goes
    // only where a component pushes.
    return JPanel(MigLayout("insets 0, gap 3, novisualpadding$flowy")).apply {
      with(BeGridUI) { applyBackground(settings, component?.background) }
      value.items.valueOrNull.orEmpty().forEach {
        // With no track constraints set, "push" is what makes a Fill cell's track take the spare
        // room.
        add(renderControl(component, it.content, settings), if (it.size.unit == BeSizingType.Fill) "grow, push" else "")
      }
    }
  }
}

/** Places each cell with its column and row spans; MigLayout skips the cells that spans above have taken. */
class SpanGridViewControl : ViewBinder<BeSpanGrid> {
  override fun bind(viewModel: BeSpanGrid, lifetime: Lifetime): JComponent {
    // Fill columns grow; any other column is "[fill]", so its components stretch to the column's
    // width but the column itself does not grow.
    val columns = viewModel.columns.joinToString("") { it.constraint("[fill]") }
    // Gap from the right margin of intercellSpacing, e.g. "4px" gives ", gap 4px"; "0px" adds no
    // gap clause, leaving MigLayout's default gaps.
    val gap = marginTypeToString(viewModel.intercellSpacing, BeMarginDirection.R).takeIf { it != "0px" }?.let { ", gap $it" } ?: ""
    // Without a Fill column a trailing empty FILL column takes the spare width, e.g.
    // "[fill][fill]" becomes "[fill][fill][grow, fill]".
    val layout = MigLayout("insets 0, hidemode 3, novisualpadding$gap", if (FILL in columns) columns else columns + FILL)
    return migPanel(lifetime, viewModel, layout).apply {
      // One row constraint per row, Fill rows growing, and all cells re-added for each new rows
      // list.
      rebuildOn(lifetime, viewModel.items) { lt, rows ->
        layout.rowConstraints = rows.joinToString("") { it.size.constraint("[fill]") }
        rows.forEachIndexed { r, row ->
          val cells = row.content.valueOrNull.orEmpty()
          cells.forEachIndexed { i, cell ->
            val wrap = if (i == cells.lastIndex && r < rows.lastIndex) ", wrap" else ""
            // Cells flow left to right; the last cell of every row except the final one wraps,
            // e.g. two rows of two cells wrap only after the second cell of the first row.
            add(cell.content.content.getView(lt), "grow, span ${cell.columnSpan} ${cell.rowSpan}$wrap")
          }
        }
      }
    }
  }
}

/** Lets the scroll pane stretch the content along the axes that do not scroll. */
private class ScrollableHost(content: JComponent, private val policy: BeScrollbarPolicy) : JPanel(BorderLayout()), Scrollable {
  /**
   * Transparent, with the content filling the host through BorderLayout's centre.
   */
  init {
    isOpaque = false
    add(content)
  }

  /**
   * The viewport asks for the content's whole preferred size.
   */
  override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
  /**
   * Each arrow or wheel step scrolls 16 pixels, each block step 64.
   */
  override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) = 16
  override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) = 64
  /**
   * Matches the viewport width when only vertical scrolling is allowed, or when the viewport is
   * wider than the content, e.g. viewport 500 and content 300 wide stretches the content to 500;
   * otherwise the content keeps its width and scrolls.
   */
  override fun getScrollableTracksViewportWidth() = policy == BeScrollbarPolicy.VERTICAL || parent.width > preferredSize.width
  /**
   * Same rule for height: matched when only horizontal scrolling is allowed or when the viewport
   * is taller than the content.
   */
  override fun getScrollableTracksViewportHeight() = policy == BeScrollbarPolicy.HORIZONTAL || parent.height > preferredSize.height
}

/**
 * Wraps the content in a scroll pane whose scrollbars follow the model's scrollbar policy.
 */
class ScrollablePanelViewControl : ViewBinder<BeScrollablePanel> {
  override fun bind(viewModel: BeScrollablePanel, lifetime: Lifetime): JComponent = JBScrollPane().apply {
    val policy = viewModel.scrollbarPolicy
    setViewportView(ScrollableHost(viewModel.content.getView(lifetime), policy))
    // A VERTICAL policy never shows a horizontal bar; any other policy shows it as needed.
    horizontalScrollBarPolicy = if (policy == BeScrollbarPolicy.VERTICAL) ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER else ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
    // A HORIZONTAL policy never shows a vertical bar; any other policy shows it as needed.
    verticalScrollBarPolicy = if (policy == BeScrollbarPolicy.HORIZONTAL) ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER else ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
    // Drops the scroll pane's own border.
    border = null
    viewModel.bindDefaultProperties(lifetime, this)
  }
}

/** Adds the view of each item at its index while the item is in the list. */
private fun JPanel.showItems(lifetime: Lifetime, items: IViewableList<out BeControl>) = items.view(lifetime) { lt, i, item ->
  val view = item.getView(lt)
  // Inserting at the item's list index keeps the children in list order.
  add(view, i)
  revalidate()
  // Runs when the item leaves the list or the whole view ends; repaint clears the pixels the
  // removed view covered.
  lt.onTermination {
    remove(view)
    revalidate()
    repaint()
  }
}

/**
 * Shows each model tab as a Swing tab at its list index, for as long as the tab is in the list.
 */
class TabbedControlViewControl : ViewBinder<BeTabbedControl> {
  override fun bind(viewModel: BeTabbedControl, lifetime: Lifetime): JComponent = JTabbedPane().apply {
    viewModel.bindDefaultProperties(lifetime, this)
    viewModel.tabs.view(lifetime) { lt, i, tab ->
      val view = tab.content.getView(lt)
      // No icon; the tooltip is read once here, so later tooltip changes do not reach the tab.
      insertTab(tab.title, null, view, tab.tooltip.value, i)
      // Removing the tab's component removes the whole tab.
      lt.onTermination { remove(view) }
    }
  }
}

/** The left and right items in a bar above the content. */
class ToolbarViewControl : ViewBinder<BeToolbar> {
  override fun bind(viewModel: BeToolbar, lifetime: Lifetime): JComponent {
    // A transparent flow panel with 2-pixel gaps, whose children follow the given list.
    fun bar(align: Int, items: IViewableList<BeControl>) = JPanel(FlowLayout(align, 2, 2)).apply { isOpaque = false; showItems(lifetime, items) }
    val bar = JPanel(BorderLayout()).apply {
      isOpaque = false
      // Left items sit at the west edge and right items at the east edge, so the bar's empty
      // middle pushes the two groups apart.
      add(bar(FlowLayout.LEFT, viewModel.leftItems), BorderLayout.WEST)
      add(bar(FlowLayout.RIGHT, viewModel.rightItems), BorderLayout.EAST)
    }
    return JPanel(BorderLayout()).apply {
      isOpaque = false
      viewModel.bindDefaultProperties(lifetime, this)
      // The bar is on top at its preferred height and the content fills the rest.
      add(bar, BorderLayout.NORTH)
      add(viewModel.content.getView(lifetime), BorderLayout.CENTER)
    }
  }
}

class SpacerViewControl : ViewBinder<BeSpacer> {
  /**
   * A fixed 8 by 8 transparent gap; it binds none of the model's default properties.
   */
  override fun bind(viewModel: BeSpacer, lifetime: Lifetime): JComponent =
    JPanel().apply { isOpaque = false; preferredSize = Dimension(8, 8) }
}

class SeparatorViewControl : ViewBinder<BeSeparator>, IRendererOwner<BeSeparator> {
  override fun bind(viewModel: BeSeparator, lifetime: Lifetime): JComponent =
    JSeparator().apply { viewModel.bindDefaultProperties(lifetime, this) }

  override fun getRenderer(viewModel: BeSeparator) = object : ITreeGridRenderer<BeSeparator> {
    // A new panel per reset, painted with the cell's background.
    override fun reset(component: JComponent?, value: BeSeparator, settings: RdCellSettings): JComponent =
      JPanel(MigLayout("insets 0 2 0 2, fill")).apply {
        with(BeGridUI) { applyBackground(settings, component?.background) }
        // The separator stretches across the cell, with 2 pixels of inset left and right.
        add(JSeparator(), "growx")
      }
  }
}
