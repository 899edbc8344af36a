package com.jetbrains.rd.ui.bindable.views.utils

import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeMarginItem
import com.jetbrains.ide.model.uiautomation.BeMarginType
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ui.toHtml
import com.jetbrains.rd.ui.toSimpleText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import net.miginfocom.swing.MigLayout
import java.awt.BorderLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object BeComponents {
  /** A transparent MigLayout panel without insets or gaps; [init] adjusts the layout. */
  fun newGridInstance(init: (MigLayout) -> Unit = {}): JPanel =
    JPanel(MigLayout("fill, insets 0, gap 0, hidemode 3, novisualpadding").also(init)).apply { isOpaque = false }

  /**
   * Same as newGridInstance.
   */
  fun getNewGridInstance(init: (MigLayout) -> Unit = {}) = newGridInstance(init)
}

/** Holds one component, rebuilt by [bind]'s factory for each value of the source. */
class BeControlHost : JPanel(BorderLayout()) {
  init {
    isOpaque = false
  }

  fun <T> bind(lifetime: Lifetime, source: ISource<T>, factory: (T) -> JComponent) {
    source.advise(lifetime) {
      // The old component goes first, so the host never holds more than one.
      removeAll()
      add(factory(it), BorderLayout.CENTER)
      // A change of children needs a new layout and a repaint to show.
      revalidate()
      repaint()
    }
  }
}

object BeMagicMargin {
  /** Room for the sort arrow in a table header. */
  const val extraHeaderWidth = 10
  private val checkboxIcon get() = UIManager.getIcon("CheckBox.icon")
  /** A check box's size plus its gap to the text, so that text under a check box lines up with its label. */
  val checkboxWidth get() = (checkboxIcon?.iconWidth ?: 16) + 4
  val checkboxHeight get() = checkboxIcon?.iconHeight ?: 16
}

enum class BeMarginDirection { L, T, R, B }

/**
 * Left and right use the check box width, top and bottom its height. For example, a multiplier of
 * 2 with a Checkbox unit on the left gives 2 * 20 = 40 with the fallback icon; OnePx gives 2.
 */
private fun BeMarginItem.toPixels(direction: BeMarginDirection) = multiplier * when (unit) {
  BeMarginType.None -> 0
  BeMarginType.OnePx -> 1
  BeMarginType.Checkbox -> if (direction == BeMarginDirection.L || direction == BeMarginDirection.R) BeMagicMargin.checkboxWidth else BeMagicMargin.checkboxHeight
}

/** The margin as a MigLayout gap, e.g. "5px". */
fun marginTypeToString(margin: BeMarginItem, direction: BeMarginDirection) = "${margin.toPixels(direction)}px"

/**
 * EmptyBorder takes top, left, bottom, right in this order.
 */
fun BeMargin.marginToBorder(): Border = EmptyBorder(top.toPixels(BeMarginDirection.T), left.toPixels(BeMarginDirection.L),
                                                    bottom.toPixels(BeMarginDirection.B), right.toPixels(BeMarginDirection.R))

/** Gives the focus a container receives to [target]. */
class PassFocusThroughTo(private val target: JComponent) : FocusAdapter() {
  override fun focusGained(e: FocusEvent) {
    target.requestFocusInWindow()
  }
}

/** Binds the properties every control has: id (as the component name), enabled state, tooltip, visibility and focus requests. */
fun BeControl.bindDefaultProperties(lifetime: Lifetime, component: JComponent) {
  // An empty id clears the name rather than setting it to an empty string.
  controlId.advise(lifetime) { component.name = it.ifEmpty { null } }
  enabled.advise(lifetime) { component.isEnabled = it }
  // A tooltip the component already has stays until the model sets one.
  var modelTooltip: String? = null
  tooltip.advise(lifetime) {
    // An empty tooltip clears it. Once the model has set a tooltip, null clears it too.
    if (it != null || modelTooltip != null) component.toolTipText = it?.ifEmpty { null }
    modelTooltip = it
  }
  // Any visibility other than Visible hides the component.
  visible.advise(lifetime) { component.isVisible = it == ControlVisibility.Visible }
  focus.advise(lifetime) { component.requestFocusInWindow() }
}

/**
 * The extension compiles to the same JVM signature as this function, so one of the two needs
 * another name.
 */
@JvmName("bindDefaultPropertiesOf")
fun bindDefaultProperties(viewModel: BeControl, lifetime: Lifetime, component: JComponent) =
  viewModel.bindDefaultProperties(lifetime, component)

/**
 * Any colour, or any style but Regular, counts as formatting.
 */
private val RichTextModel.isFormatted
  get() = parts.any { it.foregroundColor != null || it.backgroundColor != null || it.fontStyle != FontStyle.Regular }

fun BeAbstractText.getSimpleText(): String = when (this) {
  is BeLabel -> text.value
  is BeRichText -> text.valueOrNull?.toSimpleText() ?: ""
  else -> ""
}

/** Multi-line or formatted text, which a plain Swing label cannot show without HTML. */
val BeAbstractText.shouldBeWrappedIntoHtml: Boolean
  get() = getSimpleText().contains('\n') || (this is BeRichText && text.valueOrNull?.isFormatted == true)

/**
 * The ampersand goes first so new entities are not escaped twice; newlines become breaks because
 * HTML ignores them.
 */
private fun String.escapeHtml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")

/** The text for a Swing label or button: HTML when [shouldBeWrappedIntoHtml], plain otherwise. */
fun BeAbstractText.getLabelText(): String {
  if (!shouldBeWrappedIntoHtml) return getSimpleText()
  val rich = (this as? BeRichText)?.text?.valueOrNull
  // Rich text keeps its formatting through its own HTML form; other text is escaped.
  return "<html>" + (rich?.let { buildString { it.toHtml(this, null) } } ?: getSimpleText().escapeHtml()) + "</html>"
}

/** The key code of the mnemonic character, or 0 when there is none. */
fun BeAbstractText.getLabelShortcut(): Int =
  getSimpleText().getOrNull(shortcutIndex.value)?.let { KeyEvent.getExtendedKeyCodeForChar(it.code) } ?: 0

/** Calls [handler] with the plain text now and on each change; its lifetime ends when the text changes. */
fun BeAbstractText.onTextChanged(lifetime: Lifetime, handler: (Lifetime, String) -> Unit) {
  // Other text types never call the handler.
  when (this) {
    is BeLabel -> text.view(lifetime, handler)
    is BeRichText -> text.view(lifetime) { lt, it -> handler(lt, it.toSimpleText()) }
  }
}

/** Shows [model]'s text and mnemonic on this button; with [wrapIntoHtml] the text goes in as HTML. */
fun AbstractButton.initFromText(lifetime: Lifetime, model: BeAbstractText, wrapIntoHtml: Boolean): JComponent {
  fun updateMnemonic() {
    val index = model.shortcutIndex.value
    // A mnemonic is set only for plain text and an index inside it; in HTML text the index would
    // point into markup.
    if (!wrapIntoHtml && index in 0 until (text?.length ?: 0)) {
      mnemonic = model.getLabelShortcut()
      displayedMnemonicIndex = index
    }
  }
  // The text is set before the mnemonic, so the index is checked against the new text.
  model.onTextChanged(lifetime) { _, it ->
    text = if (wrapIntoHtml) "<html>${it.escapeHtml()}</html>" else it
    updateMnemonic()
  }
  // The index can change while the text stays the same.
  model.shortcutIndex.advise(lifetime) { updateMnemonic() }
  return this
}

object PredefinedBehaviorCommonShortcuts {
  val UP = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0))
  val DOWN = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0))
}
