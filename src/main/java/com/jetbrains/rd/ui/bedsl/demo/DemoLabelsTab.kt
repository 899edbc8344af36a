/*
 * Builds a demo tab that shows every notification type, two header styles and a set of sample
 * labels, plus checkboxes that restyle those labels. content assembles the scrollable page, and
 * getCustomisingControl supplies the checkboxes. Each checkbox handler records its flag in a
 * captured local, rebuilds the shared customWrapper through loadCustomWrapper and then calls
 * reloadContent. reloadContent swaps a fresh label grid into realContent, so an option change
 * reaches the screen only through that rebuild, and the wrapper must be replaced before the grid
 * is rebuilt.
 */
package com.jetbrains.rd.ui.bedsl.demo

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontSize
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeMarginType
import com.jetbrains.ide.model.uiautomation.BeNotificationType
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.HeaderStyle
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.replaceWith
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bedsl.dsl.withColor
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withOpacity
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withLink
import com.jetbrains.rd.ui.bedsl.dsl.notification
import com.jetbrains.rd.ui.bedsl.dsl.header
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.labelWithShortcut
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextSize
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.withAction
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.util.lifetime.Lifetime

import java.awt.Color

/**
 * Holds two pieces of mutable state shared between calls: the placeholder grid that the label demo
 * is swapped into, and the current styling function. model supplies the long text shown in one
 * label.
 */
@Suppress("PrivatePropertyName")
internal class DemoLabelsTab(private val model: DemoUITestModel) {

  /**
   * Kept as a stable placeholder inside the page so reloadContent can replace its contents in
   * place; it starts empty.
   */
  private val realContent: BeGrid = verticalGrid { }
  // Applied to every demo label; rebuilt whenever one of the option checkboxes changes
  private var customWrapper: (BeControl) -> BeControl = { it }

  /**
   * Builds the full page. lifetime is passed to the notification link and to every checkbox, so
   * their handlers live only as long as it does.
   */
  fun content(lifetime: Lifetime): BeControl = scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
    verticalGrid {
      row { spacer() }

      row {
        // The link handler is empty, so clicking the link has no effect.
        notification("Error", BeNotificationType.ERROR).withLink("Show sometihng", lifetime) {

        }
      }

      row {
        notification("Warning", BeNotificationType.WARNING, false)
      }
      row {
        notification("Success", BeNotificationType.SUCCESS)
      }
      row {
        notification("Info", BeNotificationType.INFO, false)
      }
      row {
        notification("Default", BeNotificationType.DEFAULT)
      }
      row {
        notification("Ide Background", BeNotificationType.IDE_BACKGROUND)
      }
      row {
        header("Below are options of labels (and this is header btw :)")
      }

      row {
        header("Bold header", style = HeaderStyle.BOLD)
      }

      // Calling getCustomisingControl here also sets customWrapper as a side effect, before any
      // label grid is built.
      row {
        getCustomisingControl(lifetime)
      }

      // The same instance that reloadContent later replaces, so the labels appear at this position
      // in the page.
      row {
        realContent
      }

      row {
        spacer()
      }

      // These trailing empty rows add space at the bottom of the scrollable area.
      row { spacer() }
      row { spacer() }
      row { spacer() }
      row { spacer() }
    }.withColor(Color.lightGray)
  }

  /**
   * Builds a new grid on each call and replaces realContent's content with it. customWrapper is
   * read at this moment, so a wrapper set after this call does not affect the grid already shown.
   */
  private fun reloadContent() =
    realContent.replaceWith(
      verticalGrid {
        // Each row's control is passed through the current wrapper. For example, with only Enabled
        // unchecked, every label here is built disabled and keeps its other styling.
        row(wrapper = customWrapper) {
          label("This label has icon but no _shortcut and its text shouldn't be wrapped")
        }

        row(wrapper = customWrapper) {
          labelWithShortcut("This is label with ${model.longText} text with _shortcut and its text will be wrapped", isTextWrappingEnabled = true)
        }

        row(wrapper = customWrapper) {
          labelWithShortcut("This is label with double underscore __shortcut and text is not wrapped also")
        }

        row(wrapper = customWrapper) {
          // Exercises mixed \n and \r\n line breaks and blank lines, with a literal backslash-n in
          // the text itself.
          labelWithShortcut("This is label with \\n text: \n \r\nMy message \r\n \n \r\n is this.\n \n \r\n")
        }

        row(wrapper = customWrapper) {
          label("this is label with smaller text").withCustomTextSize(BeFontSize.SMALLER)
        }
      })

  /**
   * Returns the checkbox panel. The six local flags are captured by every handler, so each handler
   * reads the other flags' latest values when it rebuilds the wrapper.
   */
  private fun getCustomisingControl(lifetime: Lifetime): BeControl {
    loadCustomWrapper(enabled = true, colored = true, maxSize = true, transparent = true, margin = true, opaque = true)
    var customWrapperIsEnabled = true
    var customWrapperHasColoredBackground = true
    var customWrapperTransparent = true
    var customWrapperHasMaxSize = true
    var customWrapperHasMargin = true
    var customWrapperHasOpacity = true
    return verticalGrid {
      row {
        label("Make all controls below:")
      }
      row {
        // Every checkbox follows the same pattern: store the new flag, rebuild the wrapper from
        // all six flags, then rebuild the labels. Without the reloadContent call, the labels would
        // keep the old wrapper's styling.
        checkbox("E_nabled", lifetime, initial = true) { enabled ->
          customWrapperIsEnabled = enabled
          loadCustomWrapper(enabled = customWrapperIsEnabled,
                            colored = customWrapperHasColoredBackground,
                            maxSize = customWrapperHasMaxSize,
                            transparent = customWrapperTransparent,
                            margin = customWrapperHasMargin,
                            opaque = customWrapperHasOpacity)
          reloadContent()
        }
      }
      row {
        checkbox("Has custom background", lifetime, initial = false) { colored ->
          customWrapperHasColoredBackground = colored
          loadCustomWrapper(enabled = customWrapperIsEnabled,
                            colored = customWrapperHasColoredBackground,
                            maxSize = customWrapperHasMaxSize,
                            transparent = customWrapperTransparent,
                            margin = customWrapperHasMargin,
                            opaque = customWrapperHasOpacity)
          reloadContent()
        }
      }
      row {
        checkbox("Has max size", lifetime, initial = false) { maxSize ->
          customWrapperHasMaxSize = maxSize
          loadCustomWrapper(enabled = customWrapperIsEnabled,
                            colored = customWrapperHasColoredBackground,
                            maxSize = customWrapperHasMaxSize,
                            transparent = customWrapperTransparent,
                            margin = customWrapperHasMargin,
                            opaque = customWrapperHasOpacity)
          reloadContent()
        }
      }
      // Created without a handler because its handler must refer to opaqueCheckBox, which does not
      // exist yet. The handler is attached below with withAction.
      val transparentCheckBox = checkbox("Is Transparent", false)
      // Built outside a row so that transparentCheckBox's handler can reference it; it is placed
      // in the grid further down.
      val opaqueCheckBox = checkbox("Is opaque", lifetime, initial = false) { opaque ->
        customWrapperHasOpacity = opaque
        // Opaque and transparent are kept apart: turning one on clears the other and disables it
        // until the first is turned off again.
        if (opaque) {
          transparentCheckBox.property.value = false
        }
        transparentCheckBox.enabled.value = !opaque
        loadCustomWrapper(enabled = customWrapperIsEnabled,
                          colored = customWrapperHasColoredBackground,
                          maxSize = customWrapperHasMaxSize,
                          transparent = customWrapperTransparent,
                          margin = customWrapperHasMargin,
                          opaque = customWrapperHasOpacity)
        reloadContent()
      }
      row {
        // Attaches the deferred handler and places the checkbox in this row. It mirrors the opaque
        // handler with the roles reversed.
        transparentCheckBox.withAction(lifetime) { transparent ->
          customWrapperTransparent = transparent
          if (transparent) {
            opaqueCheckBox.property.value = false
          }
          opaqueCheckBox.enabled.value = !transparent
          loadCustomWrapper(enabled = customWrapperIsEnabled,
                            colored = customWrapperHasColoredBackground,
                            maxSize = customWrapperHasMaxSize,
                            transparent = customWrapperTransparent,
                            margin = customWrapperHasMargin,
                            opaque = customWrapperHasOpacity)
          reloadContent()
        }

      }
      row {
        // Places the opaque checkbox created above, after the transparent one.
        opaqueCheckBox
      }
      row {

        checkbox("Has margin", lifetime, initial = true) { margin ->
          customWrapperHasMargin = margin
          loadCustomWrapper(enabled = customWrapperIsEnabled, colored = customWrapperHasColoredBackground, maxSize = customWrapperHasMaxSize,
                            transparent = customWrapperTransparent, margin = customWrapperHasMargin, opaque = customWrapperHasOpacity)
          reloadContent()
        }
      }
    }
  }


  /**
   * Turns the six flags into one function stored in customWrapper. Each step returns the control
   * unchanged when its flag is false.
   */
  private fun loadCustomWrapper(enabled: Boolean,
                           colored: Boolean,
                           maxSize: Boolean,
                           transparent: Boolean,
                           margin: Boolean,
                           opaque: Boolean) {
    // Unlike the other steps, this one sets the control's enabled value in place and returns the
    // same control, for both true and false.
    val enabledFunc: (BeControl, Boolean) -> BeControl = { control, enabled ->
      control.enabled.set(enabled)
      control
    }
    val coloredFunc: (BeControl, Boolean) -> BeControl = { control, colored -> if (colored) control.withColor(Color.cyan) else control }

    val sizeFunc: (BeControl, Boolean) -> BeControl = { control, maxSize -> if (maxSize) control.withMaxSize(100) else control }
    // Transparent applies opacity 0 and opaque applies opacity 1. The checkbox handlers clear one
    // of these flags when the other is turned on.
    val transparentFunc: (BeControl, Boolean) -> BeControl = { control, transparent -> if (transparent) control.withOpacity(0f) else control }
    val opacityFunc: (BeControl, Boolean) -> BeControl = { control, opaque -> if (opaque) control.withOpacity(1f) else control }
    val marginFunc: (BeControl, Boolean) -> BeControl = { control, margin ->
        if (margin) control.withMargin(BeMarginsBuilder.margin(BeMarginType.Checkbox)) else control
      }

    // Applies the steps in a fixed order: enabled, colour, max size, transparency, margin,
    // opacity. For example, with enabled, colored and margin on and the rest off, a label stays
    // enabled, gets a cyan background and then a checkbox-type margin.
    customWrapper = { control ->
      control.let { r -> enabledFunc(r, enabled) }
        .let { r -> coloredFunc(r, colored) }
        .let { r -> sizeFunc(r, maxSize) }
        .let { r -> transparentFunc(r, transparent) }
        .let { r -> marginFunc(r, margin) }
        .let { r -> opacityFunc(r, opaque) }
    }

  }
}
