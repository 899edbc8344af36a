/*
 * Walks and watches trees of Be UI model controls. `descendants` builds a lazy depth-first
 * sequence by switching on each control's type to reach its children, and the lookup, text and
 * type-filter helpers are built on it. `applyToLiveDescendants` subscribes to the reactive
 * properties and lists that hold children. It runs an action on every control present now and on
 * each one added later. Each subtree is tied to a nested lifetime, which ends when its property
 * changes or its list item is removed. `grouppedFire` coalesces bursts of signal fires through a
 * merging queue.
 */
package com.jetbrains.rd.ui.bedsl.extensions

import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlContainer
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.BeDynamicControlContainer
import com.jetbrains.ide.model.uiautomation.BeEditorNotificationPanel
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeGridBagLayoutPanel
import com.jetbrains.ide.model.uiautomation.BeGridLayoutPanel
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMigLayout
import com.jetbrains.ide.model.uiautomation.BeRadioButton
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeSpanGrid
import com.jetbrains.ide.model.uiautomation.BeSplitControl
import com.jetbrains.ide.model.uiautomation.BeStyleControl
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolbar
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.DefaultPopupContent
import com.jetbrains.rd.ide.model.ListPopupContent
import com.jetbrains.rd.ide.model.WizardPopupContent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IPropertyBase
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.fire

/**
 * The receiver itself is also checked, because `descendants` yields it first. When nothing
 * matches, the AssertionError names both the id and the receiver's runtime class.
 */
fun <T: BeControl> BeControl.getBeControlById(name : String) =
  tryGetBeControlById<T>(name) ?: throw AssertionError("Control with name ${name} doesn't exist in ${this::class.java.name}")

/**
 * Returns the first control in depth-first order whose `controlId` equals `name`, or null when no
 * control matches.
 */
fun <T: BeControl> BeControl.tryGetBeControlById(name : String): T? =
  descendants().firstOrNull { it.controlId.value == name } as? T

/**
 * Labels contribute their text, and rich text contributes its parts joined by
 * `richTextPartsSeparator`. All other controls, and rich text with no value, are dropped. For
 * example, a label "A" followed by rich text with parts "b" and "c" gives "A, b, c" with the
 * defaults.
 */
fun BeControl.contentToString(separator: CharSequence = ", ", richTextPartsSeparator: CharSequence = ", ") =
    descendants().mapNotNull {
      when(it) {
        is BeRichText -> it.text.valueOrNull?.parts?.joinToString(richTextPartsSeparator) { it.text }
        is BeLabel -> it.text.value
        else -> null
      }
    }.joinToString(separator)

/**
 * Filters by runtime instance check, so subclasses of `clazz` also match; the result stays lazy.
 */
fun<T: BeControl> BeControl.descendantsOfType(clazz: Class<T>) : Sequence<T> {
  return descendants().filter { clazz.isInstance(it) }.map { it as T }
}

/**
 * Treats an unset optional list as empty, so callers can iterate without a null check.
 */
fun <T> IOptProperty<List<T>>.valueOrEmpty() = valueOrNull ?: emptyList()

/**
 * Yields the receiver, then each child's subtree in full before the next child, so a parent always
 * comes before its children. The first matching `when` branch wins, so a control that fits several
 * listed types is handled by the earliest one. `additionalGetChildren` is consulted only for
 * controls no branch matches, and it is passed down through every recursion.
 */
fun BeControl.descendants(additionalGetChildren: ((BeControl) -> Sequence<BeControl>)? = null) : Sequence<BeControl> {
  // Captured because inside the `sequence` builder `this` refers to the sequence scope, not the
  // control.
  val control = this
  return sequence {
    yield(control)

    // Unset optional content, such as a dialog with no content value, contributes nothing beyond
    // the control itself.
    when (control) {
      is BeDialog -> yieldAll(control.content.valueOrNull?.descendants(additionalGetChildren) ?: emptySequence())
      is BeToolWindow -> yieldAll(control.content.descendants(additionalGetChildren))
      is BeAbstractPopup -> when (val content = control.content) {
        is DefaultPopupContent -> yieldAll(content.content.descendants(additionalGetChildren))
        is ListPopupContent -> yieldAll(content.content.descendants(additionalGetChildren))
        is WizardPopupContent -> content.step.items.forEach { yieldAll(it.descendants(additionalGetChildren)) }
        else -> yieldAll(emptySequence<BeControl>())
      }
      is BeScrollablePanel -> yieldAll(control.content.descendants(additionalGetChildren))
      is BeBehaviorControl -> yieldAll(control.content.descendants(additionalGetChildren))
      is BeContextActionBehavior -> yieldAll(control.content.descendants(additionalGetChildren))
      is BeTabbedControl -> control.tabs.forEach {
        yieldAll(it.content.descendants(additionalGetChildren))
      }
      is BeCollapsiblePanel -> yieldAll(control.content.descendants(additionalGetChildren))
      is BeDynamicControlContainer -> control.content.valueOrNull?.let {
        yieldAll(it.descendants(additionalGetChildren))
      }
      is BeGrid -> control.items.valueOrEmpty().forEach {
        yieldAll(it.content.descendants(additionalGetChildren))
      }
      is BeGridBagLayoutPanel -> control.items.valueOrEmpty().forEach {
        yieldAll(it.content.descendants(additionalGetChildren))
      }
      is BeGridLayoutPanel -> control.items.valueOrEmpty().forEach {
        yieldAll(it.content.descendants(additionalGetChildren))
      }
      is BeMigLayout -> control.items.valueOrEmpty().forEach {
        yieldAll(it.content.descendants(additionalGetChildren))
      }
      is BeStyleControl -> yieldAll(control.content.descendants(additionalGetChildren))
      is BeSpanGrid -> control.items.valueOrEmpty().forEach { row ->
        row.content.valueOrEmpty().forEach { elem ->
          yieldAll(elem.content.content.descendants(additionalGetChildren))
        }
      }
      is BeTreeGridLine -> control.columnElements.forEach {
        yieldAll(it.descendants(additionalGetChildren))
      }
      is BeComboBox -> control.values.forEach {
        yieldAll(it.descendants(additionalGetChildren))
      }
      is BeTreeGrid -> control.fakeRoot.children.forEach {
        yieldAll(it.descendants(additionalGetChildren))
      }
      is BeSplitControl -> {
        // The first panel's whole subtree comes before any control of the second panel.
        yieldAll(control.firstPanel.descendants(additionalGetChildren) + control.secondPanel.descendants(additionalGetChildren))
      }
      is BeButton -> yieldAll(control.content.descendants(additionalGetChildren))
      is BeRadioButton -> yield(control.description)
      is BeCheckbox -> yield(control.description)
      is BeControlContainer -> yieldAll(control.content.descendants(additionalGetChildren))
      is BeToolbar -> {
        // Fixes the toolbar order: left items, primary left, right items, primary right, then
        // content.
        val allItems = control.leftItems + control.primaryLeftItems.valueOrEmpty() + control.rightItems + control.primaryRightItems.valueOrEmpty() + control.content
        allItems.forEach {
          yieldAll(it.descendants(additionalGetChildren))
        }
      }
      is BeEditorNotificationPanel -> yieldAll(control.content.descendants(additionalGetChildren))
      else -> additionalGetChildren?.invoke(control)?.forEach {
        yieldAll(it.descendants(additionalGetChildren))
      }
    }
  }
}

/**
 * Depth-first listing of a line and all lines below it, with the line itself first. Every child
 * must be a `BeTreeGridLine`, since the cast throws otherwise.
 */
fun BeTreeGridLine.subtree(): Sequence<BeTreeGridLine> = sequence {
  yield(this@subtree)
  children.map { it as BeTreeGridLine }.forEach {
    yieldAll(it.subtree())
  }
}

/**
 * Unwraps nested containers recursively until it reaches a control that is not a
 * `BeControlContainer`.
 */
fun BeControl.innerControl(): BeControl = if (this is BeControlContainer) content.innerControl() else this

/**
 * The index counts lines depth-first across all top-level subtrees, excluding the fake root. For
 * example, with top-level lines A (child A1) and B, index 0 is A, 1 is A1 and 2 is B, and any
 * other index gives null.
 */
fun BeTreeGrid.tryGetElementByIndex(index: Int): BeTreeGridLine? {
  return fakeRoot.children.asSequence().flatMap { it.subtree() }.elementAtOrNull(index)
}

/**
 * For each control the property delivers, the subscriptions on the previous control end before the
 * new control is walked, so a replaced control stops receiving callbacks.
 */
private fun IPropertyBase<out BeControl>.applyToLiveDescendants(lifetime: Lifetime, action: (BeControl) -> Unit) {
  var lt : LifetimeDefinition? = null
  advise(lifetime ) {
    lt?.terminate()
    // Created under the outer lifetime, so ending the outer lifetime also ends this one.
    lt = lifetime.createNested()
    it.applyToLiveDescendants(lt!!.lifetime, action)
  }
}

/**
 * A new list value ends the shared nested lifetime of all elements of the previous list at once.
 * Every element of the new list then gets one fresh shared lifetime.
 */
private fun<T> IOptProperty<List<T>>.applyToLiveDescendants(lifetime: Lifetime, action: (T, Lifetime) -> Unit) {
  var lt : LifetimeDefinition? = null
  advise(lifetime ) {
    lt?.terminate()
    lt = lifetime.createNested()
    it.forEach { elem ->
      action(elem, lt!!.lifetime)
    }
  }
}

/**
 * `items` keeps one lifetime per list position, aligned with the list's indices. For example,
 * removing index 0 from [a, b] terminates a's lifetime, and b's lifetime shifts to index 0.
 */
private fun IViewableList<out BeControl>.applyToLiveDescendants(lifetime: Lifetime, action: (BeControl) -> Unit) {
  val items = mutableListOf<LifetimeDefinition>()
  this@applyToLiveDescendants.adviseAddRemove(lifetime) { e, i, it ->
    if (e == AddRemove.Add) {
      val nestedLt = lifetime.createNested()
      items.add(i, nestedLt)
      it.applyToLiveDescendants(nestedLt.lifetime, action)
    }
    if (e == AddRemove.Remove) {
      items[i].terminate()
      items.removeAt(i)
    }
  }
}

/**
 * Runs `action` on the receiver at once, then on each child as it is reached now or appears later.
 * Only the types listed below are recursed into; any other control receives the action, but its
 * children are not visited.
 */
fun BeControl.applyToLiveDescendants(lifetime: Lifetime, action: (BeControl) -> Unit) {
  action(this)
  when (this) {
    is BeDialog -> content.applyToLiveDescendants(lifetime, action)
    is BeScrollablePanel -> content.applyToLiveDescendants(lifetime, action)
    is BeBehaviorControl -> content.applyToLiveDescendants(lifetime, action)
    is BeSplitControl -> {
      firstPanel.applyToLiveDescendants(lifetime, action)
      secondPanel.applyToLiveDescendants(lifetime, action)
    }
    is BeCollapsiblePanel -> content.applyToLiveDescendants(lifetime, action)
    is BeButton -> content.applyToLiveDescendants(lifetime, action)
    is BeCheckbox -> description.applyToLiveDescendants(lifetime, action)
    is BeRadioButton -> description.applyToLiveDescendants(lifetime, action)
    is BeTabbedControl -> tabs.applyToLiveDescendants(lifetime, action)
    is BeStyleControl -> content.applyToLiveDescendants(lifetime, action)
    is BeTreeGridLine -> {
      // Column elements are walked once under the outer lifetime, while `children` is a live list
      // watched for additions and removals.
      columnElements.forEach {
        it.applyToLiveDescendants(lifetime, action)
      }
      children.applyToLiveDescendants(lifetime, action)
    }
    is BeComboBox -> values.applyToLiveDescendants(lifetime, action)
    is BeDynamicControlContainer -> content.applyToLiveDescendants(lifetime, action)
    is BeTreeGrid -> fakeRoot.children.applyToLiveDescendants(lifetime, action)
    is BeToolbar -> {
      leftItems.applyToLiveDescendants(lifetime, action)
      // Primary item lists are optional lists, so each list value gets its own nested lifetime for
      // its elements.
      primaryLeftItems.applyToLiveDescendants(lifetime) { elem, lt -> elem.applyToLiveDescendants(lt, action) }
      rightItems.applyToLiveDescendants(lifetime, action)
      primaryRightItems.applyToLiveDescendants(lifetime) { elem, lt -> elem.applyToLiveDescendants(lt, action) }
      content.applyToLiveDescendants(lifetime, action)
    }
    is BeGrid -> items.applyToLiveDescendants(lifetime) { elem, lt ->
      elem.content.applyToLiveDescendants(lt, action)
    }
    is BeGridBagLayoutPanel -> items.applyToLiveDescendants(lifetime) { elem, lt ->
      elem.content.applyToLiveDescendants(lt, action)
    }
    is BeSpanGrid -> items.applyToLiveDescendants(lifetime) { row, rowLt ->
      row.content.applyToLiveDescendants(rowLt) { elem, elemLt ->
        elem.content.content.applyToLiveDescendants(elemLt, action)
      }
    }
  }
}

/**
 * Matches by runtime instance check, including the receiver and controls added later, for as long
 * as `lifetime` lives.
 */
fun <T: BeControl> BeControl.applyToLiveDescendantsOfType(clazz: Class<T>, lifetime: Lifetime, action: (T) -> Unit) {
  applyToLiveDescendants(lifetime) {
    if (clazz.isInstance(it)) {
      action(it as T)
    }
  }
}

/**
 * Cancelling pending updates before queueing means a burst of calls results in a single fire. The
 * fire runs later when the queue flushes, not inside this call.
 */
fun ISignal<Unit>.grouppedFire(mergingQueue: MergingUpdateQueue) {
  mergingQueue.cancelAllUpdates()
  mergingQueue.queue(object : Update("") {
    override fun run() {
      // The qualified `this` refers to the signal, not the anonymous `Update`.
      this@grouppedFire.fire()
    }
  })
}
