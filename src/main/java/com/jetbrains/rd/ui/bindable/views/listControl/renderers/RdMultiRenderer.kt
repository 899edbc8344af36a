package com.jetbrains.rd.ui.bindable.views.listControl.renderers

import com.intellij.ui.treeStructure.treetable.TreeTableTree
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.JTree

/** A renderer that paints every cell with one reused component, and gives each editing session a new one. */
abstract class RdMultiRenderer<C : JComponent, T> : ITreeGridRenderer<T> {
  /**
   * Created on the first paint and then shared by every painted cell.
   */
  private var rendererInstance: C? = null

  abstract fun getNewInstance(isEditor: Boolean, model: T): C

  abstract override fun reset(component: JComponent?, value: T, settings: RdCellSettings): C

  /**
   * Editors never get the shared component, so listeners and state added to an editor stay off the
   * painted cells.
   */
  protected fun getElement(isEditor: Boolean, model: T): C =
    if (isEditor) getNewInstance(true, model)
    else rendererInstance ?: getNewInstance(false, model).also { rendererInstance = it }
}

/** Ends the editing session of the host tree or table, keeping the edited value. */
fun JComponent?.stopEditing() {
  // In a tree table the editor belongs to the table, not the tree. A null host does nothing.
  when (this) {
    is TreeTableTree -> treeTable.cellEditor?.stopCellEditing()
    is JTable -> cellEditor?.stopCellEditing()
    is JTree -> stopEditing()
  }
}
