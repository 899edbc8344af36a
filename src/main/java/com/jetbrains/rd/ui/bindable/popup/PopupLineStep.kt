/*
 * Adapts a reactive popup step model into a platform list popup step, reading each line's title,
 * text, icon, separator and mnemonic from the line's descendant elements. After the content
 * reports it is loaded, item additions and removals, plus render updates of added items' column
 * elements, all funnel into updateModel. updateModel feeds a debounced queue that tells the single
 * registered listener, on the EDT, that the model changed. Cancelling writes CANCEL to the
 * optional popup model unless wasChosen is true.
 */
package com.jetbrains.rd.ui.bindable.popup

import com.intellij.openapi.application.EDT
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.openapi.ui.popup.MnemonicNavigationFilter
import com.intellij.openapi.ui.popup.util.BaseStep
import com.intellij.util.text.nullize
import com.intellij.util.ui.update.DebouncedUpdates
import com.intellij.util.ui.update.UpdateQueue
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeHeader
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeListPopupLine
import com.jetbrains.rd.ide.model.StepPopupContent
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bindable.getRenderer
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.whenTrue
import javax.swing.Icon
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers

internal abstract class PopupLineStep<T : BeListPopupLine>(protected val lifetime: Lifetime, protected val stepContent: StepPopupContent, private val model: BeAbstractPopup?) : BaseStep<T>(), MnemonicNavigationFilter<T>, ListPopupStep<T> {
  /**
   * When true, canceled() leaves the model's result alone; nothing in this class sets it.
   */
  protected var wasChosen: Boolean = false

  override fun getTitle(): String = stepContent.title

  /**
   * Because the timer restarts on every add, a burst of changes produces one listener call 50 ms
   * after the last change, for example changes at 0, 30 and 60 ms give one call near 110 ms. If no
   * listener has been registered yet, the call does nothing.
   */
  private val mergingQueue: UpdateQueue<Unit> = DebouncedUpdates.forScope<Unit>(lifetime.coroutineScope, "ListPopupModelChanged", 50.toDuration(DurationUnit.MILLISECONDS))
    .restartTimerOnAdd(true)
    .withContext(Dispatchers.EDT)
    .runLatest { myListener?.onModelChanged() }

  init {
    // Nothing is reported before loading completes, and the first updateModel covers the items
    // already present at that moment.
    stepContent.loaded.whenTrue(lifetime) {
      updateModel()
      stepContent.items.adviseAddRemove(lifetime) { type, idx, item ->
        updateModel()
        // Changes to an added item's rendered column content also refresh the list. These
        // subscriptions end with the step's lifetime.
        if (type == AddRemove.Add) item.columnElements.forEach { getRenderer(it)?.addUpdate(it, lifetime) { updateModel() } }
      }
    }
  }

  override fun canceled() {
    // With a null model there is nowhere to report the cancellation, so nothing happens.
    if (!wasChosen) model?.result?.set(DialogResult.CANCEL)
  }

  override fun getDefaultOptionIndex(): Int = 0

  /**
   * The first separator or header among the line's descendants decides the separator; a header
   * yields a titled one, and a line with neither gets none.
   */
  override fun getSeparatorAbove(value: T): ListSeparator? = value.descendants().mapNotNull {
    when (it) {
      is BeSeparator -> ListSeparator()
      is BeHeader -> ListSeparator(it.text.value)
      else -> null
    }
  }.firstOrNull()

  /**
   * Uses the icon of the first text element that has one.
   */
  override fun getIconFor(value: T): Icon? = value.descendantsOfType<BeAbstractText>().mapNotNull { it.icon.value?.let(::fromModel) }.firstOrNull()

  private var myListener: ListPopupModelListener? = null
  /**
   * Only one listener is kept, so a later call replaces the earlier one.
   */
  override fun addListener(listener: ListPopupModelListener) { myListener = listener }

  override fun isSelectable(value: T): Boolean = true

  /**
   * Blank texts are dropped before joining, so "Open", " " and "Ctrl+O" give "Open Ctrl+O".
   */
  override fun getTextFor(value: T): String =
    value.descendantsOfType<BeAbstractText>().mapNotNull { it.getText().takeIf { it.isNotBlank() } }.joinToString(" ")

  override fun isSpeedSearchEnabled(): Boolean = stepContent.isSearchEnabled.value

  override fun getMnemonicNavigationFilter(): MnemonicNavigationFilter<T>? = this

  override fun isMnemonicsNavigationEnabled(): Boolean = stepContent.isMnemonicEnabled.value

  /**
   * nullize turns an empty mnemonic string into null, meaning the line has no mnemonic.
   */
  override fun getMnemonicString(value: T): String? = value.mnemonicString.valueOrNull.nullize()

  private fun updateModel() { mergingQueue.queue(Unit) }

}
