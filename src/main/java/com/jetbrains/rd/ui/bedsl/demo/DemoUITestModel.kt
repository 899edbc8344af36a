package com.jetbrains.rd.ui.bedsl.demo

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicReference

enum class DemoEnum { First, Second, Third }

/** An element of the demo tables and trees; elements are compared by identity. */
class DemoTestElement(val name: String, val index: Int, val children: List<DemoTestElement> = emptyList())

/** The data the demo tabs show and edit. */
class DemoUITestModel {
  val stringProperty: IProperty<String> = Property("one")
  val intProperty: IProperty<Int> = Property(1)
  val enumProperty: IProperty<DemoEnum> = Property(DemoEnum.Second)
  /**
   * Eight copies joined with ", " give seven separators, so the text is 8 × 13 + 7 × 2 = 118
   * characters long.
   */
  val longText = List(8) { "a rather long" }.joinToString(", ")

  /**
   * Every call builds new instances. Elements are compared by identity, so the single- and
   * multi-selection lists never share an element.
   */
  private fun elements() = listOf(
    DemoTestElement("First", 1, listOf(DemoTestElement("First child", 11), DemoTestElement("Second child", 12,
      listOf(DemoTestElement("Grand child", 121))))),
    DemoTestElement("Second", 2),
    DemoTestElement("Third", 3, listOf(DemoTestElement("Third's child", 31))),
    DemoTestElement("Fourth", 4),
    DemoTestElement("Fifth", 5)
  )

  private val singleSelectionElements = elements()
  /**
   * This holds the same element objects as singleSelectionElements but in its own list. Adding or
   * removing here leaves singleSelectionElements unchanged.
   */
  private val viewableElements = ViewableList(singleSelectionElements.toMutableList())
  private val selectedElement: IProperty<DemoTestElement?> = Property(null)
  private val multiSelectionElements = elements()

  fun getSingleSelectionTableElements(): List<DemoTestElement> = singleSelectionElements
  fun getSingleSelectionTableElement(): IProperty<DemoTestElement?> = selectedElement
  fun getViewableSingleSelectionTableElements(): IMutableViewableList<DemoTestElement> = viewableElements
  fun getMultiSelectionTableElements(): List<DemoTestElement> = multiSelectionElements
}

/** Selects the first element of the table with the toolbar. */
class DemoTreeGridTabSelectFirstActionClosure(val id: String, private val tab: DemoTreeGridTab) : AnAction("Select first") {
  override fun actionPerformed(e: AnActionEvent) {
    // On an empty list firstOrNull gives null, so the selection is cleared instead of failing.
    tab.model.getSingleSelectionTableElement().value = tab.model.getViewableSingleSelectionTableElements().firstOrNull()
  }
}

/** Clears the selection of the table with the toolbar. */
class DemoTreeGridTabClearSelectionActionClosure(val id: String, private val tab: DemoTreeGridTab) : AnAction("Clear selection") {
  override fun actionPerformed(e: AnActionEvent) {
    tab.model.getSingleSelectionTableElement().value = null
  }

  /**
   * The action is enabled only while a line is selected.
   */
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = tab.model.getSingleSelectionTableElement().value != null
  }
}

/**
 * Returns the value before the increment: a counter at 4 returns 4 and then holds 5. A counter
 * that holds null throws.
 */
private fun AtomicReference<Int?>.next() = getAndUpdate { it!! + 1 }!!

/** Runs [step] every [delayMs] until the coroutine is cancelled (its lifetime ends). */
private suspend fun repeatEvery(delayMs: Long, step: () -> Unit) {
  while (true) {
    // The delay comes first, so the first step runs one delay after the start. Cancellation ends
    // the loop at the delay.
    delay(delayMs)
    step()
  }
}

/** Adds a new "node child N" to the dynamic node on every tick. */
class DemoTreeGridTabAddNodeChildClosure(
  private val updateDelay: Long,
  private val dynamicNode: BeTreeGridLine,
  private val tab: DemoTreeGridTab,
  private val childCounter: AtomicReference<Int?>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = repeatEvery(updateDelay) {
    dynamicNode.children.add(tab.createTreeNode("node child ${childCounter.next()}"))
  }
}

/** Adds a new "grand child N" to the big child on every tick. */
class DemoTreeGridTabAddGrandChildClosure(
  private val updateDelay: Long,
  private val bigChild: BeTreeGridLine,
  private val tab: DemoTreeGridTab,
  private val grandChildCounter: AtomicReference<Int?>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = repeatEvery(updateDelay) {
    bigChild.children.add(tab.createTreeNode("grand child ${grandChildCounter.next()}"))
  }
}

/**
 * Keeps the dynamic node at five children and the big child at three by removing the oldest ones, and renames the
 * big child after the latest numbers.
 */
class DemoTreeGridTabTrimDynamicNodeClosure(
  private val updateDelay: Long,
  private val bigChild: BeTreeGridLine,
  private val tab: DemoTreeGridTab,
  private val grandChildCounter: AtomicReference<Int?>,
  private val dynamicNode: BeTreeGridLine,
  private val childCounter: AtomicReference<Int?>
) : suspend (CoroutineScope) -> Unit {
  /**
   * The counters hold one past the last number handed out, so the label subtracts one: a child
   * counter at 7 shows "last child 6".
   */
  override suspend fun invoke(scope: CoroutineScope) = repeatEvery(updateDelay) {
    // New grand children are appended, so index 0 is always the oldest.
    while (bigChild.children.size > 3) bigChild.children.removeAt(0)
    // The big child is skipped so it stays. With more than five children at least one is not the
    // big child, so first always finds one.
    while (dynamicNode.children.size > 5) dynamicNode.children.remove(dynamicNode.children.first { it !== bigChild })
    (bigChild.columnElements.firstOrNull() as? BeLabel)?.text?.value =
      "node child 0 (last child ${childCounter.get()!! - 1}, last grand child ${grandChildCounter.get()!! - 1})"
  }
}
