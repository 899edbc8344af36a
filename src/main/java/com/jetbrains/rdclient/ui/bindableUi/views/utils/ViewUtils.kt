package com.jetbrains.rdclient.ui.bindableUi.views.utils

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeCursorType
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.BeLineBorder
import com.jetbrains.ide.model.uiautomation.BeSizeBounds
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ui.bindable.views.utils.marginToBorder
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Rectangle
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.border.Border

fun Rectangle.toModel() = RectangleModel(x, y, width, height)

/**
 * The when is exhaustive, so a new cursor type fails to compile until it is mapped.
 */
fun BeCursorType.toCursor(): Cursor = Cursor.getPredefinedCursor(
  when (this) {
    BeCursorType.Default -> Cursor.DEFAULT_CURSOR
    BeCursorType.Hand -> Cursor.HAND_CURSOR
    BeCursorType.Text -> Cursor.TEXT_CURSOR
  })

fun BeBorder.toSwingBorder(): Border = when (this) {
  is BeEmptyBorder -> margin.marginToBorder()
  is BeLineBorder -> toSwingBorder(this)
}

/** A one-pixel line on the sides that are set. */
fun toSwingBorder(sides: BeLineBorder): Border = sides.run {
  // The color falls back to gray when the look and feel defines no Component.borderColor.
  BorderFactory.createMatteBorder(if (top) 1 else 0, if (left) 1 else 0, if (bottom) 1 else 0, if (right) 1 else 0,
                                  UIManager.getColor("Component.borderColor") ?: Color.GRAY)
}

/** The sides as a mask: left 1, top 2, right 4, bottom 8. */
fun toSideBorder(sides: BeLineBorder): Int = sides.run {
  (if (left) 1 else 0) or (if (top) 2 else 0) or (if (right) 4 else 0) or (if (bottom) 8 else 0)
}

/** Applies the bounds that are set; the other dimensions keep the minimum or the maximum set before, if any. */
fun setSizeConstraints(bounds: BeSizeBounds, component: JComponent) {
  // A dimension left null keeps the component's current minimum.
  if (bounds.minWidth != null || bounds.minHeight != null) {
    val min = component.minimumSize
    component.minimumSize = Dimension(bounds.minWidth ?: min.width, bounds.minHeight ?: min.height)
  }
  if (bounds.maxWidth != null || bounds.maxHeight != null) {
    // an unset maximum is the preferred size for many components, which must not become a bound
    val max = if (component.isMaximumSizeSet) component.maximumSize else Dimension(Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt())
    component.maximumSize = Dimension(bounds.maxWidth ?: max.width, bounds.maxHeight ?: max.height)
  }
  // Revalidate so the layout picks up the new limits.
  component.revalidate()
}

/**
 * Only JWindows and POPUP-type windows count, so frames and dialogs are never resized here.
 */
private val Component.popupWindow: Window?
  get() = SwingUtilities.getWindowAncestor(this)?.takeIf { it is JWindow || it.type == Window.Type.POPUP }

/** Fits the popup window holding [component] (if any) to its preferred size in the dimensions asked for. */
fun resizeParentPopup(component: Component, updateWidth: Boolean = true, updateHeight: Boolean = true) {
  val window = component.popupWindow ?: return
  val preferred = window.preferredSize
  // A dimension not asked for keeps the window's current size.
  window.setSize(if (updateWidth) preferred.width else window.width, if (updateHeight) preferred.height else window.height)
  window.validate()
}

/** [relayout] drops the cached layout first; [revalidate] lays this component out again after the resize. */
@JvmName("resizeParentPopupOf")
fun Component.resizeParentPopup(relayout: Boolean = false, revalidate: Boolean = false) {
  // Invalidating first makes the window's preferred size be computed afresh instead of from the
  // cached layout.
  if (relayout) invalidate()
  resizeParentPopup(this)
  if (revalidate) {
    (this as? JComponent)?.revalidate()
    repaint()
  }
}
