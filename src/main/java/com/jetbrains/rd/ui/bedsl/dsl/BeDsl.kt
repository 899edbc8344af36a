/*
 * Builds BeControl models for UI automation through small factory functions and builders. The grid
 * builders collect elements in call order while the build lambda runs, then set the whole list on
 * the model in one step. The span-grid builder adds each cell to the row opened last. Text helpers
 * make labels, headers and notifications, and one of them parses underscore mnemonics. The style
 * helpers put the control in a BeStyleControl, or reuse it if it already is one, and set a
 * modifier on it, so chained calls stack their modifiers on the same wrapper.
 */
package com.jetbrains.rd.ui.bedsl.dsl

import com.intellij.ide.HelpTooltip
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeBackgroundModifier
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontSize
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeGridElement
import com.jetbrains.ide.model.uiautomation.BeHeader
import com.jetbrains.ide.model.uiautomation.BeHelpTooltip
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeMarginModifier
import com.jetbrains.ide.model.uiautomation.BeNotification
import com.jetbrains.ide.model.uiautomation.BeNotificationType
import com.jetbrains.ide.model.uiautomation.BeOpacityModifier
import com.jetbrains.ide.model.uiautomation.BeOrientation
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.ide.model.uiautomation.BeSizeBounds
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeSpanColumnElement
import com.jetbrains.ide.model.uiautomation.BeSpanGrid
import com.jetbrains.ide.model.uiautomation.BeSpanRowElement
import com.jetbrains.ide.model.uiautomation.BeStyleControl
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.HeaderStyle
import com.jetbrains.rd.ide.model.RgbColor
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.awt.Color

/**
 * The id is written only when one is given, so a null id keeps the control's current id. Enabled
 * is always written, so leaving it out resets the control to enabled.
 */
fun BeControl.beInit(id: String?, enabled: Boolean = true) {
    if (id != null) controlId.value = id
    this.enabled.value = enabled
}

/**
 * The multiplier defaults to 1, so a plain call gives one unit of the sizing type.
 */
fun getUnitSize(type: BeSizingType, multiplier: Int = 1) = BeUnitSize(type, multiplier)

// Grids

class GridBuilder {
    // Elements in the order row or column was called; grid reads them once the build lambda has
    // finished.
    internal val items = mutableListOf<BeGridElement>()

    // The content is built first and then passed through wrapper, so wrapper can decorate the
    // finished control, for example with withMargin.
    fun row(size: BeSizingType = BeSizingType.Fit, wrapper: (BeControl) -> BeControl = { it }, content: () -> BeControl) {
        items += BeGridElement(wrapper(content()), getUnitSize(size))
    }

    // Each control of the list becomes its own Fit-sized element, with no wrapper.
    fun rows(content: () -> List<BeControl>) = content().forEach { row { it } }

    // Adds the same element as row; only the grid's orientation decides whether it is laid out as
    // a column.
    fun column(size: BeSizingType = BeSizingType.Fit, wrapper: (BeControl) -> BeControl = { it }, content: () -> BeControl) =
        row(size, wrapper, content)
}

/**
 * The builder's items are set on the grid in one call after build returns.
 */
private fun grid(orientation: BeOrientation, build: GridBuilder.() -> Unit) =
    BeGrid(orientation).apply { items.set(GridBuilder().apply(build).items) }

fun verticalGrid(build: GridBuilder.() -> Unit) = grid(BeOrientation.Vertical, build)

fun horizontalGrid(build: GridBuilder.() -> Unit) = grid(BeOrientation.Horizontal, build)

/** Puts the rows of [other] into this grid. */
fun BeGrid.replaceWith(other: BeGrid) = items.set(other.items.valueOrDefault(emptyList()))

/** Rows of cells that may span several rows and columns; each row starts with [newRowChild]. */
class SpanGridBuilder {
    // Each pair holds a row element and the cells added to that row; cells always go to the last
    // pair.
    internal val rows = mutableListOf<Pair<BeSpanRowElement, MutableList<BeSpanColumnElement>>>()

    fun newRowChild(
        rowSize: BeSizingType = BeSizingType.Fit,
        columnSize: BeSizingType = BeSizingType.Fit,
        columnSpan: Int = 1,
        rowSpan: Int = 1,
        scrollable: Boolean = false,
        content: () -> BeControl
    ) {
        // Opens a new row first, so existingRowChild puts this cell into it.
        rows += BeSpanRowElement(getUnitSize(rowSize)) to mutableListOf()
        existingRowChild(columnSize, columnSpan, rowSpan, scrollable, content)
    }

    // Adds to the row opened last. If no newRowChild came before, rows is empty and last() throws
    // NoSuchElementException.
    fun existingRowChild(
        columnSize: BeSizingType = BeSizingType.Fit,
        columnSpan: Int = 1,
        rowSpan: Int = 1,
        scrollable: Boolean = false,
        content: () -> BeControl
    ) {
        // With scrollable set, the content is wrapped in a BeScrollablePanel built without an
        // explicit scrollbar policy.
        val control = content().let { if (scrollable) BeScrollablePanel(it) else it }
        // The spans count rows and columns of the span grid; both default to 1.
        rows.last().second += BeSpanColumnElement(BeGridElement(control, getUnitSize(columnSize)), columnSpan, rowSpan)
    }
}

/** A span grid whose [columns] are given as "*" (fill) or anything else (fit), comma separated. */
fun verticalGrid(columns: String, build: SpanGridBuilder.() -> Unit) =
    BeSpanGrid(columns.split(',').map { getUnitSize(if (it.trim() == "*") BeSizingType.Fill else BeSizingType.Fit) }).apply {
        // Each row element gets its cells as content, and the rows become the grid's items in
        // builder order. For the column string "*, auto", "*" gives Fill and " auto" gives Fit;
        // each part is trimmed before it is compared.
        items.set(SpanGridBuilder().apply(build).rows.map { (row, elements) -> row.apply { content.set(elements) } })
    }

/**
 * Scrollbars default to BOTH.
 */
fun scrollablePanel(scrollbarPolicy: BeScrollbarPolicy = BeScrollbarPolicy.BOTH, content: () -> BeControl) =
    BeScrollablePanel(content(), scrollbarPolicy)

/**
 * The lifetime is passed in only so the build lambda can use it for tab content; the builder
 * itself never reads it.
 */
class TabbedControlBuilder(val lifetime: Lifetime) {
    // One tabbed control per builder; each tab call adds to it directly.
    internal val control = BeTabbedControl()

    fun tab(title: String, content: () -> BeControl) {
        // Tabs appear in the order tab is called, and each tab's content is built at once.
        control.tabs.add(BeTab(title, content()))
    }
}

/**
 * Returns the tabbed control, not the builder.
 */
fun tabbedControl(lifetime: Lifetime, build: TabbedControlBuilder.() -> Unit) = TabbedControlBuilder(lifetime).apply(build).control

// Texts

fun label(text: String, multiline: Boolean = false) = BeLabel(text, multiline)

/**
 * The label starts with the current value, then flowInto copies each later value into the label's
 * text until the lifetime ends.
 */
fun label(text: IPropertyView<String>, lifetime: Lifetime) = BeLabel(text.value).also { text.flowInto(lifetime, it.text) }

/**
 * An underscore marks the next character as the mnemonic (shortcutIndex, counted in the shown text); a double
 * underscore shows one underscore.
 */
fun labelWithShortcut(text: String, isTextWrappingEnabled: Boolean = false, wrapText: Boolean = isTextWrappingEnabled): BeLabel {
    val shown = StringBuilder()
    var shortcutIndex = -1
    var i = 0
    // Only the first single underscore becomes the mnemonic, and later ones are shown as they are.
    // For "a_b_c" the result is "ab_c" with shortcutIndex 1, and for "_File" it is "File" with
    // shortcutIndex 0. A trailing underscore has no next character, so it is shown.
    while (i < text.length) {
        if (text[i] == '_' && i + 1 < text.length) {
            // For a double underscore the first one is skipped, and the second is appended by the
            // shared append below.
            if (text[i + 1] == '_') i++
            else if (shortcutIndex < 0) {
                // The index counts characters of the shown text, so the escaped underscores before
                // it are counted once.
                shortcutIndex = shown.length
                i++
                continue
            }
        }
        // Appends the current character and moves past it. Text with no mnemonic ends with
        // shortcutIndex -1.
        shown.append(text[i++])
    }
    // isTextWrappingEnabled only sets wrapText's default. wrapText is what reaches the label as
    // its multiline flag.
    return BeLabel(shown.toString(), wrapText).also { it.shortcutIndex.value = shortcutIndex }
}

fun setText(label: BeLabel, text: String) {
    label.text.value = text
}

/**
 * Rich text joins its parts' texts with no separator. A rich text without a value, or any other
 * text kind, gives an empty string.
 */
fun BeAbstractText.getText(): String = when (this) {
    is BeLabel -> text.value
    is BeRichText -> text.valueOrNull?.parts?.joinToString("") { it.text } ?: ""
    else -> ""
}

fun header(text: String, style: HeaderStyle = HeaderStyle.DEFAULT) = BeHeader(text, style)

fun notification(text: String, type: BeNotificationType = BeNotificationType.DEFAULT, showIcon: Boolean = true) =
    BeNotification(text, type, showIcon)

fun spacer() = BeSpacer()

fun separator() = BeSeparator()

/**
 * Copies the model's current title and description into a new IDE HelpTooltip.
 */
fun BeHelpTooltip.fromModel() = HelpTooltip().also {
    it.title = title
    it.description = description
}

// Style wrappers: each sets its modifier on the control's style wrapper, made on first use. The wrapper's enabled
// state is the one its view shows, so it starts with the control's.

private fun BeControl.styled() = this as? BeStyleControl ?: BeStyleControl(this).also { it.enabled.value = enabled.value }

/**
 * All four channels, alpha included, are copied into the RgbColor.
 */
fun BeControl.withColor(color: Color) =
    styled().apply { backgroundColor.value = BeBackgroundModifier(RgbColor(color.red, color.green, color.blue, color.alpha)) }

/**
 * Setting the margin again on the same wrapper replaces the earlier one.
 */
fun BeControl.withMargin(margin: BeMargin) = styled().apply { this.margin.value = BeMarginModifier(margin) }

/**
 * Sides that are left out get 0.
 */
fun BeControl.withMargin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) =
    withMargin(BeMarginsBuilder.margin(left, top, right, bottom))

/**
 * Needs its own JVM name because the extension withMargin(BeMargin) compiles to a static method
 * with the same parameters.
 */
@JvmName("withMarginOf")
fun withMargin(control: BeControl, margin: BeMargin) = control.withMargin(margin)

/**
 * Each call adds another bound to sizes rather than replacing one, so repeated calls add up.
 */
fun BeControl.withMaxSize(maxWidth: Int? = null, maxHeight: Int? = null) =
    styled().apply { sizes.add(BeSizeBounds(maxWidth = maxWidth, maxHeight = maxHeight)) }

/**
 * Setting the opacity again on the same wrapper replaces the earlier value.
 */
fun BeControl.withOpacity(opacity: Float) = styled().apply { this.opacity.value = BeOpacityModifier(opacity) }

/**
 * Sets the size on the text control itself, with no style wrapper, and keeps its type so further
 * calls can be chained.
 */
fun <T : BeAbstractText> T.withCustomTextSize(size: BeFontSize) = apply { fontSize.set(size) }

/** This control followed by a link. */
fun BeControl.withLink(text: String, lifetime: Lifetime, onClick: () -> Unit) = horizontalGrid {
    // Inside the builder, this is the GridBuilder, so the receiver control is named with a label.
    // Both columns use Fit.
    column { this@withLink }
    // The link gets the same lifetime and click handler that were passed in.
    column { link(text, lifetime, onClick = onClick) }
}
