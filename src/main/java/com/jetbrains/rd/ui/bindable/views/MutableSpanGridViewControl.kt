/*
 * Turns a BeMutableSpanGrid model into a Swing panel laid out by MigLayout. The column constraints
 * are fixed once at bind time. Every add or remove in the model's items rebuilds the row
 * constraints and all child views from scratch, under a fresh nested lifetime. Each row's cells
 * are placed left to right, and the last cell wraps to the next row. Labels that carry a mnemonic
 * are linked to their target controls through a per-instance cache, which is emptied on each bind
 * and each rebuild.
 */
package com.jetbrains.rd.ui.bindable.views

import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeMutableSpanGrid
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeSpanRowElement
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.utils.BeMarginDirection
import com.jetbrains.rd.ui.bindable.views.utils.getLabelShortcut
import com.jetbrains.rd.ui.bindable.views.utils.marginTypeToString
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.AddRemove
import net.miginfocom.swing.MigLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class MutableSpanGridViewControl : ViewBinder<BeMutableSpanGrid> {

  /**
   * Maps a label's target id to that label, so that a later cell whose control id matches becomes
   * the label's labelFor. A label is linked only if it is placed before its target in row and
   * column order.
   */
  private val labelCache = mutableMapOf<String, JLabel>()

  override fun bind(viewModel: BeMutableSpanGrid, lifetime: Lifetime): JComponent {
    labelCache.clear()
    val intercellMargin = marginTypeToString(viewModel.intercellSpacing, BeMarginDirection.R)
    val fillRow = "[fill, grow]"
    val fillColumn = "[fill, grow]"
    // Fill columns become "[fill, grow]" and all other units become "[min!]", joined by the
    // spacing string m. For example, Fit then Fill gives "[min!] m [fill, grow]".
    var columns = viewModel.columns.joinToString(" $intercellMargin ") { it.unit.let { if (it == BeSizingType.Fill) fillColumn else "[min!]" } }

    // make sure some column takes the remaining space
    if (!columns.contains(fillColumn)) {
      columns += fillColumn
    }
    val migLayout = MigLayout("fill, left, insets 0, gap 0, hidemode 2, novisualpadding", columns)
    val panel = JPanel(migLayout)
    var rowsLifetime: LifetimeDefinition? = null
    viewModel.items.adviseAddRemove(lifetime) { e: AddRemove, i: Int, element: BeSpanRowElement ->
      labelCache.clear()
      // Fit rows are sized "[min!]" and every other unit fills. As with the columns, one filling
      // row is appended when none exists.
      var rows = viewModel.items.joinToString(" $intercellMargin") { it.size.unit.let { if (it == BeSizingType.Fit) "[min!]" else fillRow } }
      if (!rows.contains(fillRow)) {
        rows += fillRow
      }
      migLayout.rowConstraints = rows

      // rebuild the whole grid on every change; the views of the previous build end with its
      // lifetime
      rowsLifetime?.terminate()
      val rebuildLifetime = lifetime.createNested().also { rowsLifetime = it }.lifetime
      panel.removeAll()
      viewModel.items.forEachIndexed { index, gridElement ->
        loadElements(gridElement, rebuildLifetime, panel)
      }
      migLayout.invalidateLayout(panel)
      panel.revalidate()
    }
    panel.isOpaque = false

    return panel
  }

  private fun loadElements(rowElement: BeSpanRowElement, lifetime: Lifetime, panel: JPanel) {
    val content = rowElement.content
    content.valueOrNull?.mapIndexedNotNull { index, columnElement ->
      val isLastColumn = index == (content.valueOrNull?.lastIndex ?: 0)
      // Constraints are built as a comma list and trimmed at the end. For example, a non-last Fill
      // cell in a Fit row gives ", growx, growy", which is trimmed to "growx, growy". A last cell
      // spanning 2 starts "wrap, spanx 2".
      var constraints = if (isLastColumn) "wrap" else ""
      val viewModel = columnElement.content.content
      // Stores the cell's column sizing on the view model as the "gridUnitSize" extension before
      // its view is built.
      viewModel.getOrCreateExtension("gridUnitSize", BeSizingType::class) { columnElement.content.size.unit }
      val component = getView(viewModel, lifetime)

      // labels with a mnemonic are remembered by their target id so the target control can be attached later
      if (viewModel is BeAbstractText && viewModel.shortcutIndex.value >= 0 && component is JPanel) {
        (component.components?.firstOrNull() as? JLabel)?.run {
          displayedMnemonic = viewModel.getLabelShortcut()
          displayedMnemonicIndex = viewModel.shortcutIndex.value
          val labelId = viewModel.target.value
          if (labelId.isNotEmpty() && !labelCache.containsKey(labelId)) labelCache.addUnique(lifetime, viewModel.target.value, this)
        }
      }

      val id = viewModel.controlId.value
      if (labelCache.containsKey(id)) {
        labelCache[id]!!.labelFor = component
      }

      if (columnElement.columnSpan != 1) {
        constraints += ", spanx ${columnElement.columnSpan}"
      }
      constraints += ", " + when (columnElement.content.size.unit) {
        BeSizingType.Fill -> "growx"
        BeSizingType.Fit -> "align left, w min, gapafter push"
      }
      constraints += when (rowElement.size.unit) {
        BeSizingType.Fill -> ", growy"
        BeSizingType.Fit -> ", growy"
      }
      panel.add(component, constraints.trim(',', ' '))
    }
  }
}
