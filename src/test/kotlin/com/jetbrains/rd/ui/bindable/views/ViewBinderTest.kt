/*
 * Binds models built with the DSL to Swing views through getView, then checks that each view
 * follows later model changes and, for editable controls, writes user input back to the model. All
 * tests use one lifetime that is never terminated, so no binding is removed during a test. Private
 * helpers walk the component tree depth-first, find components by type, and simulate clicks by
 * calling mouse listeners directly. They also judge visibility through the whole parent chain, so
 * the assertions read the built Swing tree the way a user would see it.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.wm.impl.ToolbarComboWidget
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.TitledSeparator
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ide.model.ColorKeyModel
import com.jetbrains.rd.ide.model.EmptyIconModel
import com.jetbrains.rd.ide.model.RgbColor
import com.jetbrains.rd.ui.bedsl.dsl.*
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.BeRadioButtonRenderer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import net.miginfocom.swing.MigLayout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.event.MouseEvent
import javax.swing.*
import javax.swing.border.EmptyBorder

class ViewBinderTest {
  /**
   * JUnit makes a new instance per test method by default, so each test gets its own lifetime.
   */
  private val lt = LifetimeDefinition()
  /**
   * Pre-order walk: a component comes before its children's subtrees, so find lists matches in
   * tree order; in the collapsible panel the header label comes before the inner label.
   */
  private fun Component.all(): Sequence<Component> =
    sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())
  private inline fun <reified T> Component.find() = all().filterIsInstance<T>().toList()
  /**
   * Calls mouseClicked on each listener directly with one click at (0, 0), bypassing the event
   * queue.
   */
  private fun Component.click() = mouseListeners.forEach { it.mouseClicked(MouseEvent(this, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)) }
  /**
   * True only when the component and every ancestor are visible, so a hidden container makes its
   * children count as hidden.
   */
  private val Component.shown get() = generateSequence(this) { it.parent }.all { it.isVisible }
  /**
   * A span row with one unit size and the given cells as its content.
   */
  private fun row(size: BeSizingType, vararg cells: BeSpanColumnElement) = BeSpanRowElement(BeUnitSize(size)).apply { content.set(cells.toList()) }

  @Test fun collapsiblePanel() {
    // Starts collapsed; the destructuring below relies on the header label coming first in tree
    // order.
    val m = label("inner").inCollapsiblePanel("Title", isExpanded = false)
    val v = m.getView(lt)
    val (header, inner) = v.find<JLabel>()
    assertFalse(inner.shown)
    m.isExpanded.set(true)
    assertTrue(inner.shown)
    m.headerText.set("New")
    assertTrue(header.text.endsWith("New"))
    // A click on the header writes back to the model and collapses the panel again.
    header.click()
    assertFalse(m.isExpanded.value)
    assertFalse(inner.shown)
  }

  @Test fun header() {
    val sep = header("a", HeaderStyle.SEPARATOR)
    // The separator style gives a TitledSeparator, while the bold style below gives a
    // SimpleColoredComponent holding one bold fragment plus the icon.
    val sv = sep.getView(lt).find<TitledSeparator>().single()
    sep.text.set("b")
    assertEquals("b", sv.text)
    val bold = header("c", HeaderStyle.BOLD)
    val bv = bold.getView(lt)
    bold.text.set("d"); bold.icon.set(EmptyIconModel(16, 16))
    val scc = bv.find<SimpleColoredComponent>().single()
    assertEquals(listOf("d" to SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES), scc.fragments)
    assertEquals(16, scc.icon!!.iconWidth)
  }

  @Test fun mutableSpanGridRebuildsOnListChanges() {
    val g = BeMutableSpanGrid(listOf(BeUnitSize(BeSizingType.Fit), BeUnitSize(BeSizingType.Fill)))
    // The underscore marks N as the mnemonic and is dropped from the text, and target "box" links
    // the label to the checkbox whose controlId is "box".
    val lbl = labelWithShortcut("_Name").apply { target.set("box") }
    val box = checkbox("cb").apply { controlId.set("box") }
    g.items.add(row(BeSizingType.Fit, BeSpanColumnElement(BeGridElement(lbl)), BeSpanColumnElement(BeGridElement(box))))
    val v = g.getView(lt) as JPanel
    val mig = v.layout as MigLayout
    assertEquals("[min!] 0px [fill, grow]", mig.columnConstraints)
    assertEquals("[min!][fill, grow]", mig.rowConstraints)
    val name = v.find<JLabel>().single()
    assertSame(v.find<JCheckBox>().single(), name.labelFor)
    assertEquals('N'.code, name.displayedMnemonic)
    // A Fill row whose single cell spans both columns; it adds a second row constraint and gets
    // the wrap, spanx 2, growx, growy component constraint.
    g.items.add(row(BeSizingType.Fill, BeSpanColumnElement(BeGridElement(label("wide"), BeUnitSize(BeSizingType.Fill)), columnSpan = 2)))
    assertEquals(3, v.componentCount)
    // The label text is read when the row is built; setting it afterwards leaves the view showing
    // "Name".
    lbl.text.set("Key")
    assertEquals("Name", name.text)
    assertEquals("[min!] 0px[fill, grow]", mig.rowConstraints)
    assertEquals("wrap, spanx 2, growx, growy", mig.getComponentConstraints(v.getComponent(2)))
    // Removing the first row rebuilds the grid: only the wide label remains, and the row
    // constraints shrink to that one row.
    g.items.removeAt(0)
    assertEquals(listOf("wide"), v.find<JLabel>().map { it.text })
    assertEquals("[fill, grow]", mig.rowConstraints)
  }

  @Test fun progressKindsReplaceEachOther() {
    val p = BeProgress()
    val v = p.getView(lt)
    fun bars() = v.find<JProgressBar>()
    // Each fired progress replaces the previous view; a fraction of 0.6 becomes a bar value of 60
    // on a 0 to 100 scale.
    p.execute.fire(DefiniteProgress().apply { fraction.set(0.6) })
    assertEquals(60, bars().single().value)
    val task = TaskProgressModel().apply { header.set("h") }
    // A task progress shows its header as a label and a bar that starts at 0 and follows
    // task.progress, so 1.0 becomes 100.
    p.execute.fire(TaskProgress(task))
    assertEquals(listOf("h"), v.find<JLabel>().map { it.text })
    assertEquals(0, bars().single().value)
    task.progress.set(1.0)
    assertEquals(100, bars().single().value)
    p.execute.fire(IndefiniteProgress())
    assertTrue(bars().single().isIndeterminate)
    // A cancelable progress leaves the view with no children.
    p.execute.fire(CancelableProgress())
    assertEquals(0, v.componentCount)
  }

  @Test fun radioButton() {
    val r = radiobutton("_Option")
    val v = r.getView(lt) as JRadioButton
    // A click selects the button and sets the model; clearing isSelected from code is undone, so
    // the view stays selected and the property stays true.
    v.doClick()
    assertTrue(r.property.value)
    v.isSelected = false
    assertTrue(v.isSelected && r.property.value)
    r.property.set(false)
    assertFalse(v.isSelected)
    // Multi-line text is rendered by a separate JLabel, and a click on that label also selects the
    // button.
    val w = radiobutton("a\nb")
    val wv = w.getView(lt)
    wv.find<JLabel>().single().click()
    assertTrue(w.property.value && wv.find<JRadioButton>().single().isSelected)
  }

  @Test fun styleControl() {
    // withMargin(1, 2, 3, 4) is expected to give Insets(2, 1, 4, 3); Insets are top, left, bottom,
    // right, so the margin arguments read as left, top, right, bottom.
    val s = label("x").withMargin(1, 2, 3, 4).withOpacity(1f).apply {
      border.set(BeBorderModifier(BeLineBorder()))
      cursor.set(BeCursorModifier(BeCursorType.Hand))
      customTooltip.set(BeHelpTooltip("T"))
      backgroundColor.set(BeBackgroundModifier(RgbColor(1, 2, 3, 255)))
    }
    val v = s.getView(lt)
    // The margin wrapper is the outer view with the styled content as child 0: border, cursor and
    // tooltip land on the content, while background and opacity land on the wrapper.
    val content = v.getComponent(0) as JComponent
    assertEquals(java.awt.Insets(2, 1, 4, 3), (v.border as EmptyBorder).borderInsets)
    assertNotNull(content.border)
    assertEquals(Cursor.HAND_CURSOR, content.cursor.type)
    assertEquals("<html><b>T</b></html>", content.toolTipText)
    assertEquals(Color(1, 2, 3), v.background)
    assertTrue(v.isOpaque)
  }

  @Test fun stylePriorityAndOpacity() {
    val red = RgbColor(255, 0, 0, 255)
    // Builds a red label whose background modifier has red as its base colour, an optional colour
    // key and an optional override colour.
    fun bg(key: String?, over: RgbColor?, opacity: Float? = null) = label("x").withColor(Color.RED).apply {
      backgroundColor.set(BeBackgroundModifier(red, key?.let(::ColorKeyModel), over))
      opacity?.let { this.opacity.set(BeOpacityModifier(it)) }
    }.getView(lt)
    // An override colour wins over the key; a key without an override gives a JBColor whose RGB
    // equals red, and an empty key gives no JBColor.
    assertEquals(Color(9, 9, 9), bg("k", RgbColor(9, 9, 9, 255)).background)
    bg("k", null).background.let { assertTrue(it is JBColor); assertEquals(Color.RED.rgb, it.rgb) }
    assertFalse(bg("", null).background is JBColor)
    // An opacity below 1 makes the view non-opaque.
    assertFalse(bg(null, null, 0.5f).isOpaque)
  }

  @Test fun toggleButton() {
    val t = BeToggleButton(label("a"))
    val v = t.getView(lt) as JToggleButton
    // isChecked and the button selection stay in step both ways, and the content label's text and
    // icon, including a null icon, flow into the button.
    t.isChecked.set(true)
    assertTrue(v.isSelected)
    v.doClick()
    assertFalse(t.isChecked.value)
    t.content.icon.set(EmptyIconModel(16, 16)); (t.content as BeLabel).text.set("b")
    assertEquals("b", v.text)
    assertNotNull(v.icon)
    t.content.icon.set(null)
    assertNull(v.icon)
  }

  @Test fun toolbarComboWidget() {
    // Labels are expected in the order left icons, text, right icons and then one more text label,
    // which disappears once isExpandable is false.
    val w = BeToolbarComboWidget().apply { text.set("t"); leftIcons.add(EmptyIconModel(16, 16)); rightIcons.add(EmptyIconModel(8, 8)) }
    val v = w.getView(lt) as ToolbarComboWidget
    fun labels() = v.find<JLabel>().map { it.icon?.iconWidth ?: it.text }
    assertEquals(listOf(16, "t", 8, "\u25BE"), labels())
    w.isExpandable.set(false); w.text.set("u")
    assertEquals(listOf(16, "u", 8), labels())
    val fired = mutableListOf<Int>()
    w.doListener.advise(lt) { fired += it }
    // Only the last count, 2, matters: the two press listeners then fire doListener with 0 and 1.
    w.listenersCount.set(3); w.listenersCount.set(1); w.listenersCount.set(2)
    v.pressListeners.forEach { it.actionPerformed(null) }
    assertEquals(listOf(0, 1), fired)
  }

  @Test fun radioButtonRenderer() {
    val r = radiobutton(label(""))
    val rr = BeRadioButtonRenderer()
    var updates = 0
    // The update callback is counted; the count of 3 is asserted after the enabled toggles and the
    // editor click below.
    rr.addUpdate(r, lt) { updates++ }
    r.enabled.set(false)
    // A renderer reset with the model disabled gives a disabled, centred component.
    val c = rr.reset(null, r, RdCellSettings(isSelected = false, hasFocus = false))
    assertFalse(c.isEnabled)
    assertEquals(SwingConstants.CENTER, c.horizontalAlignment)
    r.enabled.set(true)
    // A component reset as an editor passes its click through to the model's property.
    rr.reset(null, r, RdCellSettings(false, false, isEditor = true)).doClick()
    assertTrue(r.property.value)
    assertEquals(3, updates)
  }
}
