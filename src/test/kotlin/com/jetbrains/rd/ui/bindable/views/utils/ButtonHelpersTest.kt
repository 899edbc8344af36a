/*
 * Checks button helpers for BeButton models. It covers the icon, shortcut and tooltip each
 * behavior brings, the Swing view and action presentation built from them, and shortcut
 * registration on a container for a given lifetime. It also covers mouse handling that reports
 * hover and screen bounds. Most tests share one lifetime that is never terminated; the shortcut
 * test makes its own so it can watch the binding go away.
 */
package com.jetbrains.rd.ui.bindable.views.utils

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.keymap.KeymapUtil
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ide.model.EmptyIconModel
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.labelWithShortcut
import com.jetbrains.rd.ui.bedsl.predefinedBehaviorButton
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.*

class ButtonHelpersTest {
  private val lt = LifetimeDefinition().lifetime

  // Each behavior is written as name, icon path when present, shortcut text and tooltip, with bars
  // between the parts; only OPEN_FILE_DIALOG is expected to carry a tooltip.
  @Test fun eachBehaviorHasItsIconShortcutAndTooltip() = assertEquals(
    "NONE|| DIALOG_ACCEPT_BUTTON|Enter| DIALOG_CANCEL_BUTTON|Escape| DIALOG_HELP|| TABLE_ADD general/add.svg|Alt+Insert| " +
      "TABLE_DELETE general/remove.svg|Alt+Delete| TABLE_EDIT actions/edit.svg|Alt+Enter| TABLE_DUPLICATE actions/copy.svg|Ctrl+C| " +
      "TABLE_MOVE_UP actions/moveUp.svg|Alt+Up| TABLE_MOVE_DOWN actions/moveDown.svg|Alt+Down| " +
      "OPEN_FILE_DIALOG general/openDisk.svg|Shift+Enter|Browse (Shift+Enter) RESET_VALUE general/reset.svg|| " +
      "GEAR general/gearPlain.svg|| INFO general/information.svg|| QUESTION general/contextHelp.svg|| " +
      "SEARCH actions/search.svg|Ctrl+F| UP|Up| DOWN|Down|",
    BeCommonBehavior.values().joinToString(" ") { b ->
      "$b${b.getCustomIcon()?.let { " $it" } ?: ""}|${b.getCustomShortCut()?.let { KeymapUtil.getShortcutsText(it.shortcuts) } ?: ""}|${b.getCustomTooltip() ?: ""}"
    })

  @Test fun predefinedButtonViewAndActionEvent() {
    val b = predefinedBehaviorButton(labelWithShortcut("Bro_wse"), lt, BeCommonBehavior.OPEN_FILE_DIALOG) {}
    // The behavior's tooltip wins over this model tooltip in both the view and tryGetTooltip.
    b.tooltip.value = "mine"
    val view = b.getView(lt) as JButton
    assertSame(AllIcons.General.OpenDisk, view.icon)
    assertEquals("Browse (Shift+Enter)", view.toolTipText)
    assertEquals("Browse (Shift+Enter)", b.tryGetTooltip())
    val e = AnActionEvent(Presentation())
    b.updateActionEvent(e)
    // The shortcut index 3 comes from the underscore in "Bro_wse", marking the w of "Browse".
    assertEquals(Presentation("Browse", "Browse", AllIcons.General.OpenDisk, true, 3), e.presentation)
    b.enabled.value = false
    // The disabled flag and the cleared shortcut index both flow into the presentation on the next
    // update.
    b.content.shortcutIndex.value = -1
    b.updateActionEvent(e)
    assertEquals(Presentation("Browse", "Browse", AllIcons.General.OpenDisk, false, -1), e.presentation)
  }

  @Test fun plainButtonFollowsModelAndTooltipFallbacks() {
    val b = button("Open", lt) {}
    val view = b.getView(lt) as JButton
    b.content.icon.value = EmptyIconModel(5, 5)
    assertEquals(5, view.icon.iconWidth)
    var n = 0
    b.prepareActionWithUpdate(lt) { n++ }
    b.tooltip.value = "bt"; b.content.tooltip.value = "ct"; b.enabled.value = false; (b.content as BeLabel).text.value = ""
    assertEquals(9, n)
    // tryGetTooltip prefers the content tooltip, while buttonActionText prefers the button
    // tooltip.
    assertEquals("ct" to "bt", b.tryGetTooltip() to b.buttonActionText)
    b.tooltip.value = ""; b.content.tooltip.value = ""
    // Empty strings count as missing: the tooltip becomes null and the action text falls back to
    // the empty label text.
    assertEquals(null to "", b.tryGetTooltip() to b.buttonActionText)
    b.tooltip.value = "bt"
    // With only the button tooltip set, both results fall back to it.
    assertEquals("bt" to "bt", b.tryGetTooltip() to b.buttonActionText)
    b.tooltip.value = null; b.content.tooltip.value = "ct"
    // With the button tooltip null, the action text falls back to the content tooltip.
    assertEquals("ct", b.buttonActionText)
  }

  @Test fun actionTracksEnabledAndText() {
    val b = button("A", lt) {}
    val a = object : AbstractAction() { override fun actionPerformed(e: java.awt.event.ActionEvent?) {} }
    b.prepareActionWithUpdate(lt, a)
    b.enabled.value = false; (b.content as BeLabel).text.value = "B"
    // The Swing action's enabled flag and name follow the model after prepareActionWithUpdate.
    assertEquals(false to "B", a.isEnabled to a.getValue(Action.NAME))
  }

  @Test fun customShortcutBindsOnContainerUntilLifetimeEnds() {
    val def = LifetimeDefinition()
    val a = object : AnAction() { override fun actionPerformed(e: AnActionEvent) {} }
    val panel = JPanel(); val root = JRootPane()
    fun keys(c: JComponent) = c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).keys()?.map { "$it" }.orEmpty()
    // TABLE_ADD carries Alt+Insert and is expected to bind on the panel, not the root pane; GEAR
    // and the plain button have no shortcut and add nothing.
    predefinedBehaviorButton(label("Add"), lt, BeCommonBehavior.TABLE_ADD) {}.tryAddCustomShortCut(a, root, panel, def.lifetime)
    predefinedBehaviorButton(label("G"), lt, BeCommonBehavior.GEAR) {}.tryAddCustomShortCut(a, null, panel, def.lifetime)
    button("B", lt) {}.tryAddCustomShortCut(a, null, panel, def.lifetime)
    assertEquals(listOf("alt pressed INSERT"), keys(panel))
    assertEquals(emptyList<String>(), keys(root))
    // Ending the lifetime removes the key binding from the panel.
    def.terminate()
    assertEquals(emptyList<String>(), keys(panel))
  }

  @Test fun boundButtonClicksOnceByShortcutAndMouse() {
    var n = 0
    val b = predefinedBehaviorButton(label("Add"), lt, BeCommonBehavior.TABLE_ADD) { n++ }
    val view = b.getView(lt) as JButton
    JPanel().add(view)
    view.setSize(30, 20)
    // Alt+Insert through the key bindings runs the model's action once.
    SwingUtilities.processKeyBindings(KeyEvent(view, KeyEvent.KEY_PRESSED, 0, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED))
    assertEquals(1, n)
    var actions = 0
    view.addActionListener { actions++ }
    val queue = Toolkit.getDefaultToolkit().systemEventQueue
    // The posted press and release are handled by the empty invokeAndWait; they fire the Swing
    // action listener but leave n at 1.
    for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED))
      queue.postEvent(MouseEvent(view, id, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1))
    SwingUtilities.invokeAndWait {}
    assertEquals(1 to 1, actions to n)
    // The MOUSE_CLICKED from this fake button raises n to 2 and reports its screen location (7, 8)
    // and 30 × 20 size as the client bounds.
    val onScreen = object : JButton() { override fun getLocationOnScreen() = Point(7, 8) }.apply { setSize(30, 20) }
    view.dispatchEvent(MouseEvent(onScreen, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false))
    view.dispatchEvent(MouseEvent(onScreen, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false))
    assertEquals(2, n)
    assertEquals(RectangleModel(7, 8, 30, 20), b.screenPositionModel.clientBounds.value)
    assertTrue(b.isMouseOver.value)
  }

  @Test fun mouseListenerTracksHoverAndSendsBoundsBeforeClick() {
    val b = button("B", lt) {}
    var seen: RectangleModel? = null
    b.action.click.advise(lt) { seen = b.screenPositionModel.clientBounds.value }
    val c = object : JButton() { override fun getLocationOnScreen() = Point(7, 8) }
    c.setSize(30, 20)
    // The bounds are already set when the click listener runs.
    b.addMouseListener(c)
    fun send(id: Int) = c.dispatchEvent(MouseEvent(c, id, 0, 0, 1, 1, 1, false))
    send(MouseEvent.MOUSE_ENTERED)
    assertTrue(b.isMouseOver.value)
    send(MouseEvent.MOUSE_EXITED)
    assertFalse(b.isMouseOver.value)
    send(MouseEvent.MOUSE_CLICKED)
    assertEquals(RectangleModel(7, 8, 30, 20), seen)
    // A click with a null event still fires the click, and the bounds then read as null.
    c.mouseListeners.last().mouseClicked(null)
    assertNull(seen)
  }
}
