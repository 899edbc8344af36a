/*
 * Maps each control model class to a factory of ViewBinders that build its Swing view. getView
 * finds a binder by walking the model's class chain, and if there is none it logs a warning and
 * shows a label with the class name. The standard binders are registered in the object's init, and
 * register can add or replace entries later. getRenderer uses the same lookup to get tree and
 * table cell renderers. BeActionSupport is a separate registry of AnActions by group and action
 * id, kept in one shared instance.
 */
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeHeader
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMutableSpanGrid
import com.jetbrains.ide.model.uiautomation.BeNotification
import com.jetbrains.ide.model.uiautomation.BeProgress
import com.jetbrains.ide.model.uiautomation.BeRadioButton
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeSpanGrid
import com.jetbrains.ide.model.uiautomation.BeStyleControl
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.BeToggleButton
import com.jetbrains.ide.model.uiautomation.BeToolbar
import com.jetbrains.ide.model.uiautomation.BeToolbarComboWidget
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bindable.views.*
import com.jetbrains.rd.ui.bindable.views.listControl.BeTreeOrTable
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JLabel

/** Builds the Swing view of a control model; the view follows the model until [bind]'s lifetime ends. */
fun interface ViewBinder<T : BeControl> {
  /**
   * Called once for each view that is built.
   */
  fun bind(viewModel: T, lifetime: Lifetime): JComponent
}

/** The binder of each model class; a model without its own binder uses its nearest superclass's. */
object ViewBinders {
  private val logger = Logger.getInstance(ViewBinders::class.java)
  /**
   * A ConcurrentHashMap lets registration and lookup run on different threads without outside
   * locking.
   */
  private val factories = ConcurrentHashMap<Class<*>, () -> ViewBinder<*>>()

  fun register(modelClass: Class<out BeControl>, factory: () -> ViewBinder<*>) {
    // A later registration for the same class replaces the earlier factory.
    factories[modelClass] = factory
  }

  /** Each lookup gets a fresh binder, as binders may keep state for the view they build. */
  inline fun <reified T : BeControl> register(noinline factory: () -> ViewBinder<T>) = register(T::class.java, factory)

  /**
   * Walks the class, then its superclass, up to Object, and the first class with a factory wins. A
   * model whose class has no entry gets its nearest registered ancestor's binder, and null if none
   * has one. The unchecked cast holds because the binder was found through the model's own class
   * chain.
   */
  @Suppress("UNCHECKED_CAST")
  fun binderFor(viewModel: BeControl): ViewBinder<BeControl>? =
    generateSequence<Class<*>>(viewModel.javaClass) { it.superclass }.firstNotNullOfOrNull { factories[it] }?.invoke() as ViewBinder<BeControl>?

  internal fun missing(viewModel: BeControl): JComponent {
    // A missing binder is logged and shown as a placeholder rather than an error, so the rest of
    // the view still builds.
    logger.warn("No view binder for ${viewModel.javaClass.name}")
    return JLabel(viewModel.javaClass.simpleName)
  }

  /**
   * Runs on first use of ViewBinders, so these binders exist before any lookup.
   */
  init {
    register<BeCollapsiblePanel>(::CollapsiblePanelControl)
    register<BeHeader>(::HeaderViewControl)
    register<BeMutableSpanGrid>(::MutableSpanGridViewControl)
    register<BeProgress>(::ProgressViewControl)
    register<BeRadioButton>(::RadioButtonViewControl)
    register<BeStyleControl>(::StyleControlViewControl)
    register<BeToggleButton>(::ToggleButtonViewControl)
    // Wrapped in a lambda because this view's constructor takes the lifetime first.
    register<BeToolbarComboWidget> { ViewBinder { vm, lt -> BackendToolbarComboWidget(lt, vm) } }
    register<BeGrid>(::GridViewControl)
    register<BeSpanGrid>(::SpanGridViewControl)
    register<BeScrollablePanel>(::ScrollablePanelViewControl)
    register<BeTabbedControl>(::TabbedControlViewControl)
    register<BeToolbar>(::ToolbarViewControl)
    register<BeSpacer>(::SpacerViewControl)
    register<BeSeparator>(::SeparatorViewControl)
    register<BeLabel>(::LabelViewControl)
    register<BeNotification>(::NotificationViewControl)
    register<BeButton>(::ButtonViewControl)
    register<BeCheckbox>(::CheckboxViewControl)
    register<BeComboBox>(::ComboBoxViewControl)
    // The tree or table view is wrapped in the same way, and its component is what gets shown.
    register<BeTreeGrid> { ViewBinder { vm, lt -> BeTreeOrTable(lt, vm).tryGetComponent() } }
  }
}

/**
 * Needs its own JVM name because the extension compiles to a static method with the same
 * parameters as the top-level getView below.
 */
@JvmName("getViewOf")
fun BeControl.getView(lifetime: Lifetime): JComponent =
  ViewBinders.binderFor(this)?.bind(this, lifetime) ?: ViewBinders.missing(this)

/**
 * Static-style form of the extension.
 */
fun getView(viewModel: BeControl, lifetime: Lifetime): JComponent = viewModel.getView(lifetime)

/** The renderer for a tree/table cell showing [viewModel], when its binder has one. */
@Suppress("UNCHECKED_CAST")
fun getRenderer(viewModel: BeControl): ITreeGridRenderer<BeControl>? =
  (ViewBinders.binderFor(viewModel) as? IRendererOwner<BeControl>)?.getRenderer(viewModel)

/** Actions of the backend's menu groups, in registration order, found by group and action id. */
class BeActionSupport {
  // LinkedHashMap keeps each group's actions in registration order. The outer HashMap is not
  // synchronized.
  private val groups = HashMap<String, LinkedHashMap<String, AnAction>>()

  fun register(groupId: String, actionId: String, action: AnAction) {
    // Registering an existing action id replaces the action but keeps its first position in the
    // group.
    groups.getOrPut(groupId) { LinkedHashMap() }[actionId] = action
  }

  // Returns a copy of the group's actions, or an empty list for an unknown group.
  fun groupActions(groupId: String): List<AnAction> = groups[groupId]?.values?.toList().orEmpty()

  // Null when either the group or the action id is unknown.
  fun tryFindBackendAction(groupId: String, actionId: String): AnAction? = groups[groupId]?.get(actionId)

  companion object {
    // One shared instance, made when the companion is first used.
    private val instance = BeActionSupport()
    fun getInstance() = instance
  }
}
