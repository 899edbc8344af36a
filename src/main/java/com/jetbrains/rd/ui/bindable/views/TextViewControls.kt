/*
 * Binds labels, notifications, buttons and checkboxes to Swing components and, for labels, buttons
 * and checkboxes, also supplies tree or table cell renderers. Every change to a label's text,
 * mnemonic index or font size goes through showText, which rebuilds the whole display from the
 * model, and wrapping labels use WrappingLabel so their height follows their width. Buttons get
 * their icon, tooltip and icon-style text from an update hook, fire the model's click on non-mouse
 * activation, and register their shortcut again whenever their parent changes. Each renderer reset
 * builds a fresh component from the model's current values and BeGridUI colours; the checkbox
 * renderer also writes the state back when it serves as the editor.
 */
package com.jetbrains.rd.ui.bindable.views

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeFontSize
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeNotification
import com.jetbrains.ide.model.uiautomation.BeNotificationType
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.getRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.renderControl
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.stopEditing
import com.jetbrains.rd.ui.bindable.views.listControl.utils.BeGridUI
import com.jetbrains.rd.ui.bindable.views.utils.addMouseListener
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.ui.bindable.views.utils.getLabelShortcut
import com.jetbrains.rd.ui.bindable.views.utils.getLabelText
import com.jetbrains.rd.ui.bindable.views.utils.initFromText
import com.jetbrains.rd.ui.bindable.views.utils.prepareActionWithUpdate
import com.jetbrains.rd.ui.bindable.views.utils.shouldBeWrappedIntoHtml
import com.jetbrains.rd.ui.bindable.views.utils.tryAddCustomShortCut
import com.jetbrains.rd.ui.bindable.views.utils.tryGetPredefinedIcon
import com.jetbrains.rd.ui.bindable.views.utils.tryGetTooltip
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.bind
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Graphics
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.event.HierarchyEvent
import java.awt.event.MouseEvent
import java.awt.font.TextAttribute
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.plaf.basic.BasicHTML
import javax.swing.text.View

/**
 * HTML escaping for label text: a newline becomes a line break and a carriage return is dropped,
 * so "a<b\r\n" gives "a&lt;b<br>".
 */
private fun Char.escaped() = when (this) {
  '<' -> "&lt;"; '>' -> "&gt;"; '&' -> "&amp;"; '\n' -> "<br>"; '\r' -> ""
  else -> toString()
}

/** Shows the label's text, its mnemonic underlined; multi-line and wrapped text goes in as HTML. */
private fun JLabel.showText(model: BeLabel) {
  val text = model.text.value
  val index = model.shortcutIndex.value
  // The plain-text path applies only when wrapping is off and the text has no newline.
  if (!model.isTextWrappingEnabled && '\n' !in text) {
    this.text = text
    displayedMnemonic = model.getLabelShortcut()
    // An index outside the text hides the underline, e.g. text "Name" with index 5 gives -1.
    displayedMnemonicIndex = if (index in text.indices) index else -1
  } else {
    // Every character is escaped and the one at the shortcut index is underlined, e.g. "a\nb" with
    // index 2 gives "<html>a<br><u>b</u></html>".
    this.text = text.withIndex().joinToString("", "<html>", "</html>") { (i, c) -> c.escaped().let { if (i == index) "<u>$it</u>" else it } }
  }
  // With no font size set, the label keeps its current font.
  model.fontSize.valueOrNull?.let {
    val base = UIManager.getFont("Label.font")
    // SMALLER is two points below the look and feel's label font, e.g. 13 gives 11.
    font = when (it) { BeFontSize.SMALLER -> base.deriveFont(base.size2D - 2f) }
  }
}

/** An HTML label that wraps to its width: its preferred height is the text's height at the current width. */
private class WrappingLabel : JLabel() {
  override fun getPreferredSize(): Dimension {
    val size = super.getPreferredSize()
    // BasicHTML keeps the rendered view of HTML text under this key; plain text has none and keeps
    // the normal size.
    val view = getClientProperty(BasicHTML.propertyKey) as? View ?: return size
    // The text's room inside the label's insets.
    val w = width - insets.left - insets.right
    // Before the first layout, width is 0, and text that fits on one line needs no wrapping; both
    // cases keep the natural size.
    if (w <= 0 || w >= size.width) return size
    // Lays the HTML out at the current width; the height passed here is ignored by the
    // preferred-span query.
    view.setSize(w.toFloat(), 0f)
    // Width stays the natural width; height is the wrapped text's height plus the insets, e.g. one
    // 400-pixel line squeezed into 150 pixels gives about three lines' height.
    return Dimension(size.width, view.getPreferredSpan(View.Y_AXIS).toInt() + insets.top + insets.bottom)
  }

  override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
    // Read before super.setBounds replaces the width.
    val resized = width != this.width
    super.setBounds(x, y, width, height)
    // the ancestors take the new height in the next layout
    if (resized) SwingUtilities.invokeLater { revalidate() }
  }
}

/**
 * Shows a label with its icon, mnemonic and font size, and paints it in tree or table cells.
 */
class LabelViewControl : ViewBinder<BeLabel>, IRendererOwner<BeLabel> {
  /** The label sits in a transparent panel, its first child, where span grids look for it to set its labelFor. */
  override fun bind(viewModel: BeLabel, lifetime: Lifetime): JComponent = JPanel(BorderLayout()).also { it.isOpaque = false }.apply {
    // Whether the label wraps is read once at bind time; later changes to that flag do not swap
    // the label.
    add((if (viewModel.isTextWrappingEnabled) WrappingLabel() else JLabel()).apply {
      viewModel.bindDefaultProperties(lifetime, this)
      // A null icon from the model clears the label's icon.
      viewModel.icon.advise(lifetime) { icon = it?.fromModel() }
      // advise also runs at once with the current text, which covers the first display of the
      // shortcut and the font size.
      viewModel.text.advise(lifetime) { showText(viewModel) }
      // The shortcut index and the font size only listen for later changes, since the text
      // subscription has already shown them once.
      viewModel.shortcutIndex.change.advise(lifetime) { showText(viewModel) }
      viewModel.fontSize.change.advise(lifetime) { showText(viewModel) }
    })
  }

  override fun getRenderer(viewModel: BeLabel) = object : ITreeGridRenderer<BeLabel> {
    override fun addUpdate(element: BeLabel, lifetime: Lifetime, update: () -> Unit) {
      // Only text and icon changes repaint the cell; shortcut and font size changes wait for
      // another repaint.
      element.text.change.advise(lifetime) { update() }
      element.icon.change.advise(lifetime) { update() }
    }

    // A plain JLabel even for wrapping models, so cell text is not wrapped to the column width.
    override fun reset(component: JComponent?, value: BeLabel, settings: RdCellSettings): JComponent = JLabel().apply {
      showText(value)
      icon = value.icon.value?.fromModel()
      // Disabled when either the cell or the model is disabled.
      isEnabled = settings.isEnabled && value.enabled.value
      foreground = BeGridUI.getForeground(settings.isSelected, settings.hasFocus)
      with(BeGridUI) { applyBackground(settings, component?.background) }
    }
  }
}

/**
 * Shared by link-style buttons and their cell renderer.
 */
private val LINK_COLOR = Color(0x2470B3)

/** A round dot in the notification's colour. */
private class DotIcon(private val color: Color) : Icon {
  // A 12 by 12 icon holding a 10-pixel circle inset by one pixel on each side.
  override fun getIconWidth() = 12
  override fun getIconHeight() = 12
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    // A copy of the graphics, so the hint and the colour set here do not leak to the caller; it is
    // disposed after painting.
    val g2 = g.create() as java.awt.Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.color = color
    g2.fillOval(x + 1, y + 1, 10, 10)
    g2.dispose()
  }
}

class NotificationViewControl : ViewBinder<BeNotification> {
  override fun bind(viewModel: BeNotification, lifetime: Lifetime): JComponent {
    // Background and accent colours chosen by notification type; every type has a branch, so there
    // is no default.
    val (background, accent) = when (viewModel.type) {
      BeNotificationType.ERROR -> Color(0xFFE6E6) to Color(0xDB3B4B)
      BeNotificationType.WARNING -> Color(0xFFF4D9) to Color(0xE08855)
      BeNotificationType.SUCCESS -> Color(0xE6F5E9) to Color(0x55A76A)
      BeNotificationType.INFO -> Color(0xE6EEFA) to Color(0x3574F0)
      BeNotificationType.DEFAULT -> Color(0xF0F0F0) to Color.GRAY
      // Follows the look and feel's panel colour, with light gray when it defines none.
      BeNotificationType.IDE_BACKGROUND -> (UIManager.getColor("Panel.background") ?: Color.LIGHT_GRAY) to Color.GRAY
    }
    val label = JLabel().apply {
      // showIcon is read once, so the dot's presence is fixed at bind time.
      if (viewModel.showIcon) icon = DotIcon(accent)
      iconTextGap = 8
    }
    // The label text follows the model from its current value on.
    viewModel.text.advise(lifetime) { label.text = it }
    return JPanel(BorderLayout()).apply {
      // The panel's background shows because a JPanel is opaque by default.
      this.background = background
      // A one-pixel line in a brighter accent around 5 pixels of padding top and bottom and 8 left
      // and right.
      border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(accent.brighter()), BorderFactory.createEmptyBorder(5, 8, 5, 8))
      add(label)
      viewModel.bindDefaultProperties(lifetime, this)
    }
  }
}

/** A push button, a link, or an icon button (text only when it has no icon), as the style says; a click fires the action. */
class ButtonViewControl : ViewBinder<BeButton>, IRendererOwner<BeButton> {
  /** Paints the button's text as its content's renderer does, a link in the link colour. */
  override fun getRenderer(viewModel: BeButton) = object : ITreeGridRenderer<BeButton> {
    // Updates come from the content's renderer; content without a renderer never triggers a
    // repaint.
    override fun addUpdate(element: BeButton, lifetime: Lifetime, update: () -> Unit) {
      getRenderer(element.content)?.addUpdate(element.content, lifetime, update)
    }

    override fun reset(component: JComponent?, value: BeButton, settings: RdCellSettings): JComponent =
      renderControl(component, value.content, settings).apply {
        if (value.style.value == BeButtonStyle.LINK) {
          // A selected cell keeps the selection foreground so the text stays readable.
          if (!settings.isSelected) foreground = LINK_COLOR
          // The underline is a font attribute, so it goes with the font whatever the component.
          font = font.deriveFont(mapOf(TextAttribute.UNDERLINE to TextAttribute.UNDERLINE_ON))
        }
      }
  }

  override fun bind(viewModel: BeButton, lifetime: Lifetime): JComponent = JButton().apply {
    // The style is read once; all later styling branches on this value.
    val style = viewModel.style.value
    // bound first, so the behaviour's tooltip from the update hook wins over the model's
    viewModel.bindDefaultProperties(lifetime, this)
    // Reruns on each update of the button's behaviour, so icon and tooltip follow it.
    viewModel.prepareActionWithUpdate(lifetime) {
      icon = viewModel.tryGetPredefinedIcon()
      toolTipText = viewModel.tryGetTooltip()
      // Runs after the icon is set, so an icon style button shows its label text only when the
      // update found no icon.
      if (style == BeButtonStyle.ICON) text = if (icon == null) viewModel.content.getLabelText() else null
    }
    // Non-icon buttons take their text from the content model.
    if (style != BeButtonStyle.ICON) initFromText(lifetime, viewModel.content, viewModel.content.shouldBeWrappedIntoHtml)
    when (style) {
      // A link has no border or fill, the link colour, a hand cursor and underlined text.
      BeButtonStyle.LINK -> {
        isBorderPainted = false
        isContentAreaFilled = false
        border = BorderFactory.createEmptyBorder()
        foreground = LINK_COLOR
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        font = font.deriveFont(mapOf(TextAttribute.UNDERLINE to TextAttribute.UNDERLINE_ON))
      }
      // Keeps icon buttons tight around the icon.
      BeButtonStyle.ICON -> margin = Insets(2, 2, 2, 2)
      BeButtonStyle.DEFAULT -> {}
    }
    // a mouse click fires through addMouseListener, with its bounds; keyboard and shortcut clicks fire here
    addActionListener { if (EventQueue.getCurrentEvent() !is MouseEvent) viewModel.action.click.fire(Unit) }
    viewModel.addMouseListener(this)
    // the shortcut is registered anew each time the button or an ancestor is placed
    val shortcutAction = ButtonViewControlShortcutActionClosure(viewModel, this)
    // The lifetime of the current shortcut registration, if any.
    var placed: LifetimeDefinition? = null
    addHierarchyListener {
      // Only parent changes matter; showing and other hierarchy events leave the registration
      // alone.
      if (it.changeFlags and HierarchyEvent.PARENT_CHANGED.toLong() == 0L) return@addHierarchyListener
      // Ends the previous registration first, so at most one is live at a time.
      placed?.terminate()
      // Removed from its parent, or placed in a container that is not a JComponent, the button
      // keeps no shortcut.
      val container = parent as? JComponent ?: return@addHierarchyListener
      // Nested in the bind lifetime, so ending the view also ends the registration.
      placed = lifetime.createNested().also { lt -> viewModel.tryAddCustomShortCut(shortcutAction, rootPane, container, lt) }
    }
  }
}

/**
 * Binds a checkbox's state both ways and paints it as a cell that edits in place.
 */
class CheckboxViewControl : ViewBinder<BeCheckbox>, IRendererOwner<BeCheckbox> {
  override fun bind(viewModel: BeCheckbox, lifetime: Lifetime): JComponent = JCheckBox().apply {
    isOpaque = false
    viewModel.bindDefaultProperties(lifetime, this)
    initFromText(lifetime, viewModel.description, viewModel.description.shouldBeWrappedIntoHtml)
    // Model to view sets isSelected; every item event reports the checkbox's state back to the
    // model.
    viewModel.property.bind(lifetime, { isSelected = it }, { change -> addItemListener { change(isSelected) } })
  }

  /** Also the cell's editor: a click in an editing cell writes the state back and ends the editing. */
  override fun getRenderer(viewModel: BeCheckbox) = object : ITreeGridRenderer<BeCheckbox> {
    override val isEditable: Boolean get() = true
    // Every checkbox cell is treated as containing an editor.
    override fun containsEditor(model: BeCheckbox) = true

    override fun addUpdate(element: BeCheckbox, lifetime: Lifetime, update: () -> Unit) {
      // A change of state or of enablement repaints the cell.
      element.property.change.advise(lifetime) { update() }
      element.enabled.change.advise(lifetime) { update() }
    }

    override fun reset(component: JComponent?, value: BeCheckbox, settings: RdCellSettings): JComponent =
      JCheckBox(value.description.getLabelText(), value.property.value).apply {
        isEnabled = settings.isEnabled && value.enabled.value
        // Clicks do not take the keyboard focus from the host tree or table.
        isRequestFocusEnabled = false
        border = BorderFactory.createEmptyBorder()
        foreground = BeGridUI.getForeground(settings.isSelected, settings.hasFocus)
        with(BeGridUI) { applyBackground(settings, component?.background) }
        // Only the editor copy writes back; renderer copies merely paint.
        if (settings.isEditor) addItemListener {
          value.property.value = isSelected
          component.stopEditing()
        }
      }
  }
}
