/*
 * Exercises the bedsl builders by building models, turning them into Swing with getView and
 * driving one side to check the other. It covers checkboxes and radio groups bound to properties,
 * table toolbars whose buttons edit a ViewableList and its selection, margins that become insets,
 * column-definition parsing, lookups by control id, pre-order descendant walks, live descendant
 * tracking and grouped signal firing. All controls share one lifetime that is never terminated.
 */
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.util.ui.update.MergingUpdateQueue
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ui.bedsl.dsl.*
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder.Companion.isEmpty
import com.jetbrains.rd.ui.bedsl.extensions.*
import com.jetbrains.rd.ui.bedsl.util.*
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.Insets
import javax.swing.*

enum class MbFruit { APPLE, PEAR, PLUM }

class ModelBuildingTest {
  private val lt = LifetimeDefinition().lifetime
  /**
   * Flattens a component tree in pre-order, starting with the component itself.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: listOf())

  @Test fun togglesFollowBoundPropertiesThroughViews() {
    val fruit = Property(MbFruit.PEAR)
    val opt = Property(true)
    val view = verticalGrid { row { checkbox("_Opt", opt, lt) }; row { radioGroup("Fruit", fruit, lt) } }.getView(lt)
    val box = view.all().filterIsInstance<JCheckBox>().single()
    val radios = view.all().filterIsInstance<JRadioButton>()
    assertEquals(MbFruit.PEAR, fruit.value)
    // The radio group makes one button per MbFruit in declaration order and checks the one
    // matching PEAR.
    assertEquals(listOf(false, true, false), radios.map { it.isSelected })
    assertTrue(box.isSelected)
    // A click on the Swing checkbox writes back to the bound property.
    box.doClick()
    assertFalse(opt.value)
    radios[2].doClick()
    assertEquals(MbFruit.PLUM, fruit.value)
    // The binding also runs from model to view, so setting the property moves the check.
    fruit.value = MbFruit.APPLE
    assertEquals(listOf(true, false, false), radios.map { it.isSelected })
  }

  @Test fun radioGroupsKeepOneCheckedAndSpreadEnabled() {
    val rbs = listOf(radiobutton("a", enabled = false), radiobutton("b"), radiobutton("c", true))
    val g = radioGroup("List", lt) { rbs }
    assertEquals(listOf(false, false, true), rbs.map { it.property.value })
    // Checking b unchecks c, so the group keeps exactly one button checked.
    rbs[1].property.value = true
    assertEquals(listOf(false, true, false), rbs.map { it.property.value })
    // Disabling the group disables every descendant.
    g.enabled.value = false
    assertTrue(g.descendants().none { it.enabled.value })
    // Re-enabling turns on every descendant, even a, which was built disabled.
    g.enabled.value = true
    assertTrue(g.descendants().all { it.enabled.value })
    val yes = Property(false)
    // The two-button form binds a Boolean. With false, "No" starts checked, and enabled = false
    // disables both buttons.
    val pair = radioGroup("Pair", "Yes", "No", yes, lt, enabled = false)
    val (y, n) = pair.descendantsOfType<BeRadioButton>().toList()
    assertEquals(listOf(false, true, false, false), listOf(y.property.value, n.property.value, y.enabled.value, n.enabled.value))
    yes.value = true
    assertFalse(n.property.value)
    // Checking "No" writes false back to the property and unchecks "Yes".
    n.property.value = true
    assertFalse(yes.value || y.property.value)
    // Setting true then false returns the check to "No".
    yes.value = true; yes.value = false
    assertTrue(n.property.value && !y.property.value)
    pair.enabled.value = true
    assertTrue(y.enabled.value && n.enabled.value)
  }

  /**
   * Button order matters because the edges test picks leftItems by index: 0 add, 1 insert after
   * selected, 2 clone, 3 remove, 4 move up, 5 move down, 6 action button.
   */
  private fun toolbar(items: ViewableList<String>, sel: Property<String?>, log: MutableList<String>) =
    singleSelectionTableWithToolbar(sel, items, lt, listOf("Name")) { _, e, _ -> listOf(label(e)) }.init {
      // Item factories receive the selected index, which is -1 when nothing is selected, so the
      // edges test gets "new-1".
      buttonWithAction(BeTableAddAction.ADD, { "new$it" })
      buttonWithAction(BeTableAddAction.ADD_AFTER_SELECTED, { "ins$it" }, customTooltip = "Insert")
      buttonWithAction(BeTableAddAction.CLONE, { items[it] + "'" })
      buttonWithAction<String>(BeTableAction.REMOVE, { log += "rm$it" })
      // The third argument is the enable predicate over the selected index. Move up needs an index
      // above 0, and move down needs one below the last.
      buttonWithAction<String>(BeTableAction.MOVE_UP, { log += "up$it" }, { it > 0 })
      buttonWithAction<String>(BeTableAction.MOVE_DOWN, {}, { it in 0 until items.size - 1 }, style = BeButtonStyle.DEFAULT)
      actionButton(object : AnAction("Act", "Does it") {
        override fun actionPerformed(e: AnActionEvent) { log += "act" }
      }, lt)
    }

  @Test fun toolbarButtonsEditTheTableThroughTheView() {
    val items = ViewableList(mutableListOf("a", "b", "c"))
    val sel = Property<String?>("b")
    val log = mutableListOf<String>()
    // Buttons are keyed by tooltip, falling back to text.
    val b = toolbar(items, sel, log).getView(lt).all().filterIsInstance<JButton>().associateBy { it.toolTipText ?: it.text }
    assertTrue(b.keys.containsAll(listOf("Add", "Insert", "Copy", "Remove", "Move up", "Move down", "Does it")))
    // Removing selected b logs its index 1, and the selection passes to c.
    b["Remove"]!!.doClick()
    assertEquals(listOf("a", "c"), items)
    b["Move up"]!!.doClick()
    assertEquals(listOf("c", "a"), items)
    assertEquals("c", sel.value)
    // c now sits at index 0, so the move-up predicate disables the button.
    assertFalse(b["Move up"]!!.isEnabled)
    // Insert-after-selected gets index 0 and places "ins0" right after c.
    b["Insert"]!!.doClick()
    b["Does it"]!!.doClick()
    assertEquals(listOf("c", "ins0", "a"), items)
    // Remove and move-up callbacks receive the index held before the list changed.
    assertEquals(listOf("rm1", "up1", "act"), log)
  }

  @Test fun toolbarActionsAtTheEdges() {
    val items = ViewableList(mutableListOf("a", "b"))
    val sel = Property<String?>(null)
    val log = mutableListOf<String>()
    val bs = toolbar(items, sel, log).leftItems.map { it as BeButton }
    // Fires each model action directly, bypassing Swing enablement.
    fun click(vararg i: Int) = i.forEach { bs[it].action.click.fire(Unit) }
    // With no selection, clone, remove and both moves change nothing and log nothing.
    click(2, 3, 4, 5)
    assertEquals(listOf("a", "b"), items)
    click(0)
    assertEquals(listOf("a", "b", "new-1"), items)
    // Move down is off because -1 is outside 0 until 2.
    assertFalse(bs[5].enabled.value)
    click(5)
    assertNull(sel.value)
    sel.value = "a"
    // Row 0 cannot move up. The click below then leaves the items as they are and adds no log
    // entry.
    assertFalse(bs[4].enabled.value)
    click(4)
    sel.value = "a"
    // Clone inserts "a'" right after the source and selects the copy.
    click(2)
    assertEquals(listOf("a", "a'", "b", "new-1"), items)
    assertEquals("a'", sel.value)
    // Removing "a'" at index 1 selects "b", the row that takes its place.
    click(3)
    assertEquals("b", sel.value)
    sel.value = "new-1"
    // Removing the last row at index 2 selects the row before it.
    click(3)
    assertEquals("b", sel.value)
    click(3, 3)
    assertEquals(listOf<String>(), items)
    // With an empty list, only add, insert and the action button stay enabled.
    assertEquals(listOf(true, true, false, false, false, false, true), bs.map { it.enabled.value })
    assertEquals(listOf("rm1", "rm2", "rm1", "rm0"), log)
  }

  @Test fun marginsBecomeBordersInViews() {
    // margin takes left, top, right, bottom, while Insets takes top, left, bottom, right:
    // margin(3, 4, 5, 6) gives Insets(4, 3, 6, 5).
    assertEquals(Insets(4, 3, 6, 5), label("x").withMargin(BeMarginsBuilder.margin(3, 4, 5, 6)).getView(lt).insets)
    val cb = checkbox("c").withMargin(BeMarginsBuilder.checkBoxSizeMargin).getView(lt).insets
    // The checkbox margin only sets the left side.
    assertTrue(cb.left > 0 && cb.top + cb.right + cb.bottom == 0)
    assertTrue(BeMarginsBuilder.margin(BeMarginType.None).isEmpty)
    // Margin type None counts as empty, but explicit zeros do not.
    assertFalse(BeMarginsBuilder.margin(0, 0, 0, 0).isEmpty)
  }

  @Test fun parsedColumnsNameAndSizeTableColumns() {
    val t = singleSelectionTable(Property<String?>(null), listOf("a"), lt, listOf("Name", "Size, *")) { _, e, _ -> listOf(label(e), label(e)) }
    val table = t.getView(lt).all().filterIsInstance<JTable>().single()
    assertEquals(listOf("Name", "Size"), (0..1).map { table.columnModel.getColumn(it).headerValue })
    // "Size, *" splits into the header "Size" with Fill sizing, and a bare name fits its content.
    assertEquals(listOf(BeSizingType.Fit, BeSizingType.Fill), t.configuration.columnDefinitions.map { it.size.unit })
  }

  @Test fun onlyOneCommaAndALoneStarFill() {
    fun p(s: String) = ColumnDefinition.parse(s).let { it.name to it.size.unit }
    // A lone "*" is a name, not a size.
    assertEquals("*" to BeSizingType.Fit, p("*"))
    // More than one comma leaves only the first piece as the name and falls back to Fit, as does a
    // size other than a bare star.
    assertEquals("a" to BeSizingType.Fit, p("a,*,b"))
    assertEquals("x" to BeSizingType.Fit, p("x,2*"))
    // Whitespace around the name and the star is trimmed before "*" is matched.
    assertEquals("y" to BeSizingType.Fill, p("y, * "))
  }

  @Test fun controlsFoundByIdDriveTheirViews() {
    val form = verticalGrid { row { label("Title") }; row { horizontalGrid { column { checkbox("Opt", id = "opt") } } } }
    val box = form.getView(lt).all().filterIsInstance<JCheckBox>().single()
    // The lookup returns the model control, and changing its property reaches the already built
    // view.
    form.getBeControlById<BeCheckbox>("opt").property.value = true
    assertTrue(box.isSelected)
    // contentToString joins the texts of the nested controls with ", ".
    assertEquals("Title, Opt", form.contentToString())
    val tree = tree(listOf("A", "B"), lt, TreeConfiguration.oneColumn(), { if (it.length == 1) listOf(it + "1") else listOf() }) { _, e, _, _ -> listOf(label(e)) }
    // Indices walk the expanded tree in pre-order from 0 (A, A1, B, B1), and only one-letter names
    // get a child.
    assertEquals("B1", tree.tryGetElementByIndex(3)!!.contentToString())
    assertNull(tree.tryGetElementByIndex(4))
  }

  @Test fun walksArePreOrderAndMissingIdsFail() {
    val g = verticalGrid { row { horizontalGrid { column { label("in").also { it.controlId.value = "x" } } } }; row { label("last") } }
    g.controlId.value = "x"
    // descendants yields the receiver first and then the nested controls in pre-order. The rows
    // themselves do not appear.
    assertEquals(listOf("grid", "grid", "in", "last"), g.descendants().map { (it as? BeLabel)?.text?.value ?: "grid" }.toList())
    // Both the grid and the inner label carry id "x". The lookup returns the grid because it comes
    // first in the walk.
    assertSame(g, g.getBeControlById<BeControl>("x"))
    assertNull(g.tryGetBeControlById<BeControl>("y"))
    // The throwing lookup's message names the missing id, while the try form returns null.
    assertTrue(assertThrows(AssertionError::class.java) { g.getBeControlById<BeControl>("y") }.message!!.contains("y"))
    val x = label("x")
    val extra: (BeControl) -> Sequence<BeControl> = { if (it === x) sequenceOf(label("extra")) else emptySequence() }
    // For each container kind, the extra function's children follow right after x. The split
    // control's other pane "a" is filtered out.
    listOf(BeScrollablePanel(x), object : BeBehaviorControl(x) {}, BeSplitControl(label("a"), x), object : BeControlContainer(x) {})
      .forEach { assertEquals(listOf("x", "extra"), it.descendants(extra).mapNotNull { (it as? BeLabel)?.text?.value }.filter { it != "a" }.toList()) }
  }

  @Test fun liveDescendantsFollowChangesAndFiresAreGrouped() {
    val seen = mutableListOf<String>()
    val bar = BeToolbar(label("c"))
    // The callback runs for controls already present and for ones added later to any item list or
    // to dynamic content.
    bar.applyToLiveDescendants(lt) { if (it is BeLabel) seen += it.text.value }
    bar.rightItems.add(label("r")); bar.primaryLeftItems.set(listOf(label("pl"))); bar.primaryRightItems.set(listOf(label("pr")))
    val dyn = BeDynamicControlContainer()
    bar.leftItems.add(dyn)
    dyn.content.set(label("d1"))
    dyn.content.set(verticalGrid { row { label("d2") } })
    // Once dyn is detached, its new content is no longer reported.
    bar.leftItems.remove(dyn)
    dyn.content.set(label("gone"))
    assertEquals(listOf("c", "r", "pl", "pr", "d1", "d2"), seen)
    var fires = 0
    val signal = Signal<Unit>().also { s -> s.advise(lt) { fires++ } }
    val queue = MergingUpdateQueue("q", 50)
    // Three fires within the queue's 50 ms window merge, and none is delivered synchronously.
    repeat(3) { signal.grouppedFire(queue) }
    assertEquals(0, fires)
    Thread.sleep(300)
    // The sleep outlasts the merge delay, and invokeAndWait flushes the EDT so the merged fire has
    // run before counting.
    SwingUtilities.invokeAndWait {}
    assertEquals(1, fires)
  }
}
