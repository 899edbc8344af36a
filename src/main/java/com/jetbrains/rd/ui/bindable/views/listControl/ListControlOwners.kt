package com.jetbrains.rd.ui.bindable.views.listControl

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/**
 * Supplies the cell renderer for a control shown in a tree or table line.
 */
interface IRendererOwner<T : BeControl> {
  fun getRenderer(viewModel: T): ITreeGridRenderer<T>
}

/**
 * Builds the action bound to viewModel for as long as lifetime lives.
 */
interface IActionOwner<T : BeControl> {
  fun getAction(lifetime: Lifetime, viewModel: T): AnAction
}

/** Paints a cell control of a tree/table line; an editable renderer also serves as its in-place editor. */
interface ITreeGridRenderer<T> {
  /**
   * Renderers are read-only unless they override this.
   */
  val isEditable: Boolean get() = false
  /**
   * Lets a renderer tell which values host an editor.
   */
  fun containsEditor(model: T): Boolean = false
  /** Calls [update] while [lifetime] lives whenever [element] changes what the cell shows. */
  fun addUpdate(element: T, lifetime: Lifetime, update: () -> Unit) {}
  /** [component] is the host tree or table. */
  fun reset(component: JComponent?, value: T, settings: RdCellSettings): JComponent
}

/**
 * Per-paint state of a cell; isEditor marks a call made for the in-place editor rather than for
 * painting.
 */
data class RdCellSettings(
  val isSelected: Boolean,
  val hasFocus: Boolean,
  val isEditor: Boolean = false,
  val isEnabled: Boolean = true
)
