/*
 * Checks BeListPopupStep, which presents a StepPopupContent's lines to a list popup. It covers
 * line text, separators, icons, mnemonics and search flags, the dialog result on cancel or choose,
 * and model-change notifications. The content, popup and step are built in fields, so JUnit's
 * default per-test instance gives each test fresh ones.
 */
package com.jetbrains.rd.ui.bindable.popup

import com.intellij.openapi.ui.popup.util.BaseStep
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ui.bedsl.dsl.header
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.separator
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class ListPopupStepTest {
  private val lt = LifetimeDefinition().lifetime
  private val content = StepPopupContent("T")
  private val popup = object : BeAbstractPopup(WizardPopupContent(content)) {}
  private val step = BeListPopupStep(lt, content, popup)

  private fun line(vararg c: com.jetbrains.ide.model.uiautomation.BeControl) = BeListPopupLine(c.toList())
  /**
   * Waits, then flushes the EDT so that delayed and queued notifications have run before counting.
   */
  private fun settle(): Unit { Thread.sleep(200); SwingUtilities.invokeAndWait {} }

  @Test fun stepShowsLines() {
    val a = line(separator(), label("Open"), label(" "), label("File").apply { icon.value = EmptyIconModel(5, 5) })
    val b = line(label("X"), header("Hdr"), separator())
    a.mnemonicString.set(""); b.mnemonicString.set("O")
    content.isSearchEnabled.value = true
    assertEquals("T", step.getTitle())
    // Label texts are concatenated as they stand, so "Open", " " and "File" give "Open File".
    // Separators and headers add nothing.
    assertEquals("Open File" to "X", step.getTextFor(a) to step.getTextFor(b))
    // A separator in the line gives a separator above with no title.
    assertNull(step.getSeparatorAbove(a)!!.text)
    // A header in the line supplies the separator title.
    assertEquals("Hdr", step.getSeparatorAbove(b)!!.text)
    assertNull(step.getSeparatorAbove(line(label("Y"))))
    assertEquals(5, step.getIconFor(a)!!.iconWidth)
    assertNull(step.getIconFor(b))
    // An empty mnemonic string is reported as null.
    assertEquals(null to "O", step.getMnemonicString(a) to step.getMnemonicString(b))
    assertEquals(true to false, step.isSpeedSearchEnabled() to step.isMnemonicsNavigationEnabled())
    assertSame(step, step.getMnemonicNavigationFilter())
  }

  @Test fun cancelSetsCancelOnlyWhenNothingChosen() {
    step.canceled()
    assertEquals(DialogResult.CANCEL, popup.result.value)
    val b = line(label("b"))
    // Once a line is chosen, the result is OK and the line is marked selected, and a later cancel
    // leaves both as they are.
    step.onChosen(b); step.canceled()
    assertEquals(DialogResult.OK to true, popup.result.value to b.isSelected.value)
  }

  @Test fun listenerToldOncePerBurstAfterLoading() {
    var n = 0
    // The assertion inside the listener requires every notification to arrive on the EDT.
    step.addListener(BaseStep.ListPopupModelListener { assertTrue(SwingUtilities.isEventDispatchThread()); n++ })
    content.items.add(line(label("a"))); content.items.add(line(label("b")))
    com.jetbrains.rd.ui.bindable.getRenderer(label("")) // loads the binders now, so the burst below stays short
    settle()
    // Item changes before loading send nothing.
    assertEquals(0, n)
    // Marking the content loaded sends one notification.
    content.loaded.value = true
    settle()
    assertEquals(1, n)
    // Four adds 20 ms apart plus a removal count as one burst and send one notification.
    repeat(4) { content.items.add(line(label("$it"))); Thread.sleep(20) }
    content.items.removeAt(0)
    settle()
    assertEquals(2, n)
    (content.items[0].columnElements[0] as BeLabel).text.value = "c"
    settle()
    assertEquals(3, n)
  }
}
