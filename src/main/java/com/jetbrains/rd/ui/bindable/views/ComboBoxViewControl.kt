package com.jetbrains.rd.ui.bindable.views

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditableComboBox
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.renderControl
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import java.awt.event.ItemEvent
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.plaf.basic.BasicComboBoxEditor

/**
 * Items are painted by their controls' renderers. The selection follows the model both ways; an editable combo box
 * also keeps its typed text in step with the model's text.
 */
class ComboBoxViewControl : ViewBinder<BeComboBox> {
  override fun bind(viewModel: BeComboBox, lifetime: Lifetime): JComponent {
    val items = DefaultComboBoxModel<BeControl>()
    val combo = JComboBox(items)
    combo.renderer = ListCellRenderer { list, value, _, selected, _ -> renderControl(list, value, RdCellSettings(selected, selected)) }
    viewModel.bindDefaultProperties(lifetime, combo)

    // Swing moves the selection itself when items come and go; only the user's picks go to the model.
    var syncing = false
    fun fromModel(action: () -> Unit) {
      // The earlier value is restored rather than false, so nested model-driven updates keep the
      // guard up until the outermost one ends.
      val was = syncing
      syncing = true
      try { action() } finally { syncing = was }
    }
    // An index outside the current items clears the selection instead of throwing, e.g. 3 with two
    // items, or -1.
    fun showSelection() = fromModel { combo.selectedIndex = viewModel.selectedIndex.value.takeIf { it in 0 until items.size } ?: -1 }
    viewModel.values.adviseAddRemove(lifetime) { kind, i, value ->
      fromModel { if (kind == AddRemove.Add) items.insertElementAt(value, i) else items.removeElementAt(i) }
      // The model's index is applied again after every insert or removal, since Swing has already
      // moved the selection on its own.
      showSelection()
    }
    viewModel.selectedIndex.advise(lifetime) { showSelection() }
    combo.addItemListener {
      // Only SELECTED events are counted, so the DESELECTED event of the old item is ignored, and
      // so are items that are not controls.
      if (!syncing && it.stateChange == ItemEvent.SELECTED && it.item is BeControl) viewModel.selectedIndex.value = combo.selectedIndex
    }

    if (viewModel is BeEditableComboBox) {
      combo.isEditable = true
      // the text is the model's: a picked item shows through the model's text, not the item's toString
      combo.editor = object : BasicComboBoxEditor() {
        override fun setItem(anObject: Any?) {}
      }
      val field = combo.editor.editorComponent as JTextField
      // The comparison keeps the field from being reset, with its caret moved and document events
      // fired, when it already shows the model's text.
      viewModel.text.advise(lifetime) { if (field.text != it) fromModel { field.text = it } }
      field.document.addDocumentListener(object : DocumentListener {
        fun changed() {
          // Every edit the user makes goes straight to the model; edits made from the model are
          // skipped by the guard.
          if (!syncing) viewModel.text.value = field.text
        }
        override fun insertUpdate(e: DocumentEvent) = changed()
        override fun removeUpdate(e: DocumentEvent) = changed()
        override fun changedUpdate(e: DocumentEvent) = changed()
      })
    }
    return combo
  }
}
