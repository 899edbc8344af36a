/*
 * Describes UI as a tree of reactive control models. Every control extends BeControl and exposes
 * Property, OptProperty, Signal or ViewableList members: values reach a view through properties,
 * and input such as clicks, navigation and focus comes back through signals. Children nest either
 * through constructor fields, which are fixed once built, or through item properties and lists
 * that can change. Plain data classes carry sizes, margins, borders and other settings by value,
 * and enums fix the allowed choices. A Property starts with its given value, while an OptProperty
 * has no value until one is set.
 */
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.ide.model.ColorKeyModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ide.model.RgbColor
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

// Enums

enum class BeSizingType { Fill, Fit }
enum class BeAlignment { Left, Center, Right, Stretch }
enum class BeMarginType { None, OnePx, Checkbox }
enum class BeFontSize { SMALLER }
enum class BeNotificationType { DEFAULT, ERROR, WARNING, SUCCESS, INFO, IDE_BACKGROUND }
enum class BeScrollbarPolicy { VERTICAL, HORIZONTAL, BOTH }
enum class HeaderStyle { DEFAULT, SEPARATOR, BOLD }
enum class BeButtonStyle { DEFAULT, ICON, LINK }
enum class BeOrientation { Vertical, Horizontal }
enum class BeChangeOwnerSize { NONE, WIDTH, HEIGHT, BOTH }
enum class BeTreeSelection { Single, Multi }
enum class ChildOffsetSize { DEFAULT }
enum class DoubleClickBehavior { DEFAULT_IDE, ALWAYS_EXECUTE_SIGNAL }
enum class BeScrollSettings { DO_NOT_AUTOSCROLL, AUTOSCROLL_TO_END, AUTOSCROLL_TO_SELECTION }
enum class BeSpeedSearch { ENABLED_HIGHLIGHT, ENABLED_FILTER_AUTO, ENABLED_FILTER_ALWAYS_VISIBLE }
enum class ValidationStates { validationPassed, validationWarning, validationError }
enum class ValidationTrigger { ValueChanged }
enum class BeProgressColor { Default, Red, Yellow, Green }
enum class ControlVisibility { Visible, Hidden }
enum class DialogResult { OK, CANCEL }
enum class BeEventType { CLICK }
enum class BeCursorType { Default, Hand, Text }

/**
 * Predefined roles for a button; BePredefinedBehaviorButton carries one next to its ordinary click
 * action.
 */
enum class BeCommonBehavior {
    NONE, DIALOG_ACCEPT_BUTTON, DIALOG_CANCEL_BUTTON, DIALOG_HELP,
    TABLE_ADD, TABLE_DELETE, TABLE_EDIT, TABLE_DUPLICATE, TABLE_MOVE_UP, TABLE_MOVE_DOWN,
    OPEN_FILE_DIALOG, RESET_VALUE, GEAR, INFO, QUESTION, SEARCH, UP, DOWN
}

// Values

data class BeUnitSize(val unit: BeSizingType, val multiplier: Int = 1)
/**
 * Unlike BeUnitSize, the multiplier has no default, so every margin item must state it.
 */
data class BeMarginItem(val unit: BeMarginType, val multiplier: Int)
data class BeMargin(val left: BeMarginItem, val top: BeMarginItem, val right: BeMarginItem, val bottom: BeMarginItem)

/**
 * By default a column stretches and cannot be sorted; only the name and size must be given.
 */
data class BeColumnDefinition(
    val columnName: String,
    val size: BeUnitSize,
    val alignment: BeAlignment = BeAlignment.Stretch,
    val isSortable: Boolean = false
)

/**
 * ValidationResult() with no arguments is the passed state with no message, and BeTreeGrid starts
 * from it.
 */
data class ValidationResult(val state: ValidationStates = ValidationStates.validationPassed, val resultMessage: String? = null)
data class BeBackendContextMenu(val backendMenuGroupId: String, val doubleClickActionId: String? = null)
data class BeSortKey(val column: Int, val ascending: Boolean)
/**
 * Sizing defaults to Fit, and BeUnitSize's multiplier defaults to 1.
 */
data class BeGridElement(val content: BeControl, val size: BeUnitSize = BeUnitSize(BeSizingType.Fit))
/**
 * A cell spans one column and one row unless told otherwise.
 */
data class BeSpanColumnElement(val content: BeGridElement, val columnSpan: Int = 1, val rowSpan: Int = 1)

/**
 * Sealed, so a when over borders needs only the empty and line cases.
 */
sealed class BeBorder
data class BeEmptyBorder(val margin: BeMargin) : BeBorder()
/**
 * All four sides default to drawn; BeTreeConfiguration.showBorders starts from this all-sides
 * value.
 */
data class BeLineBorder(val left: Boolean = true, val top: Boolean = true, val right: Boolean = true, val bottom: Boolean = true) : BeBorder()

data class BeBorderModifier(val border: BeBorder)
data class BeCursorModifier(val cursor: BeCursorType)
data class BeOpacityModifier(val opacity: Float)
data class BeMarginModifier(val margin: BeMargin)
/**
 * Only the color is required; the key and the overriding color are optional and default to null.
 */
data class BeBackgroundModifier(val color: RgbColor, val backgroundColorKey: ColorKeyModel? = null, val overriddenBackgroundColor: RgbColor? = null)
data class BeHelpTooltip(val title: String, val description: String? = null)
/**
 * Each bound is null when unset, so any mix of minimums and maximums can be given.
 */
data class BeSizeBounds(val minWidth: Int? = null, val minHeight: Int? = null, val maxWidth: Int? = null, val maxHeight: Int? = null)

class BeEmptyData

/**
 * Each instance owns its own click signal; the helpers in Buttons.kt advise it to run their
 * handlers.
 */
class BeUserAction {
    val click: ISignal<Unit> = Signal()
}

/**
 * Held by BeTreeGrid.emptyText; only the main text is required, and all action and secondary parts
 * may be null.
 */
data class BeEmptyText(
    val text: RichTextModel,
    val actions: List<BeUserAction>? = null,
    val secondaryText: RichTextModel? = null,
    val secondaryActions: List<BeUserAction>? = null
)

/**
 * The size is fixed when built, while the row's cells start unset and are given later as a whole
 * list.
 */
class BeSpanRowElement(val size: BeUnitSize) {
    val content: IOptProperty<List<BeSpanColumnElement>> = OptProperty()
}

// Controls

abstract class BeControl : RdBindableBase() {
    /**
     * Starts empty; the button helpers in Buttons.kt pass their id through beInit.
     */
    val controlId: IProperty<String> = Property("")
    val enabled: IProperty<Boolean> = Property(true)
    val tooltip: IProperty<String?> = Property(null)
    /**
     * Has no value until set, which is distinct from both Visible and Hidden.
     */
    val visible: IOptProperty<ControlVisibility> = OptProperty()
    val focus: ISignal<Unit> = Signal()
}

/**
 * Wraps exactly one child, fixed at construction; the style and behavior wrappers below reuse this
 * shape.
 */
abstract class BeControlContainer(val content: BeControl) : BeControl()
abstract class BeBehaviorControl(content: BeControl) : BeControlContainer(content)
class BeContextActionBehavior(content: BeControl) : BeControlContainer(content)

/**
 * Each modifier is null until set; sizes is a viewable list that may hold any number of bounds.
 */
class BeStyleControl(content: BeControl) : BeControlContainer(content) {
    val border: IProperty<BeBorderModifier?> = Property(null)
    val cursor: IProperty<BeCursorModifier?> = Property(null)
    val customTooltip: IProperty<BeHelpTooltip?> = Property(null)
    val backgroundColor: IProperty<BeBackgroundModifier?> = Property(null)
    val opacity: IProperty<BeOpacityModifier?> = Property(null)
    val margin: IProperty<BeMarginModifier?> = Property(null)
    val sizes: IMutableViewableList<BeSizeBounds> = ViewableList()
}

abstract class BeAbstractText : BeControl() {
    /**
     * Starts at -1, before the first valid character index 0.
     */
    val shortcutIndex: IProperty<Int> = Property(-1)
    val target: IProperty<String> = Property("")
    val icon: IProperty<IconModel?> = Property(null)
    val fontSize: IOptProperty<BeFontSize> = OptProperty()
}

/**
 * The constructor text only seeds the text property, which can change later; wrapping is fixed at
 * construction.
 */
class BeLabel(text: String = "", val isTextWrappingEnabled: Boolean = false) : BeAbstractText() {
    val text: IProperty<String> = Property(text)
}

/**
 * Unlike BeLabel, the rich text has no value at all until one is set.
 */
class BeRichText : BeAbstractText() {
    val text: IOptProperty<RichTextModel> = OptProperty()
}

class BeHeader(text: String = "", val headerStyle: HeaderStyle = HeaderStyle.DEFAULT) : BeControl() {
    val text: IProperty<String> = Property(text)
    val icon: IProperty<IconModel?> = Property(null)
}

class BeSeparator : BeControl()
class BeSpacer : BeControl()

/**
 * The type and icon choice are fixed when built; only the text is reactive.
 */
class BeNotification(text: String, val type: BeNotificationType, val showIcon: Boolean = true) : BeControl() {
    val text: IProperty<String> = Property(text)
}

/**
 * content is the text shown on the button; style starts as DEFAULT and is set by the Buttons.kt
 * helpers.
 */
abstract class BeAbstractButton(val content: BeAbstractText) : BeControl() {
    val style: IProperty<BeButtonStyle> = Property(BeButtonStyle.DEFAULT)
}

/**
 * Open so that BePredefinedBehaviorButton can extend it; action.click is where clicks arrive.
 */
open class BeButton(content: BeAbstractText) : BeAbstractButton(content) {
    val action = BeUserAction()
    val isMouseOver: IProperty<Boolean> = Property(false)
}

class BePredefinedBehaviorButton(content: BeAbstractText, val predefinedBehavior: BeCommonBehavior) : BeButton(content)

/**
 * Has no click action of its own; its state lives in isChecked, which starts false.
 */
class BeToggleButton(content: BeAbstractText) : BeAbstractButton(content) {
    val isChecked: IProperty<Boolean> = Property(false)
    val useLabelRenderer: IProperty<Boolean> = Property(false)
}

class ScreenPositionModel : RdBindableBase() {
    val clientBounds: IProperty<RectangleModel?> = Property(null)
}

/**
 * Created on first access by getOrCreateExtension under the key "screenPositionModel" and returned
 * again afterwards, so each button gets one shared instance.
 */
val BeButton.screenPositionModel: ScreenPositionModel
    get() = getOrCreateExtension("screenPositionModel", ScreenPositionModel::class) { ScreenPositionModel() }

class BeCheckbox(val description: BeAbstractText) : BeControl() {
    val property: IProperty<Boolean> = Property(false)
}

class BeRadioButton(val description: BeAbstractText) : BeControl() {
    val property: IProperty<Boolean> = Property(false)
}

/**
 * Open so the editable variant can extend it; the options are controls rather than strings.
 */
open class BeComboBox : BeControl() {
    val values: IMutableViewableList<BeControl> = ViewableList()
    /**
     * Starts at -1, before the index 0 of the first value.
     */
    val selectedIndex: IProperty<Int> = Property(-1)
}

/**
 * Adds free text next to the inherited values and selected index.
 */
class BeEditableComboBox : BeComboBox() {
    val text: IProperty<String> = Property("")
}

/**
 * Items are replaced as a whole list; the orientation is fixed when built.
 */
class BeGrid(val orientation: BeOrientation = BeOrientation.Vertical) : BeControl() {
    val items: IOptProperty<List<BeGridElement>> = OptProperty()
}

class BeGridBagLayoutPanel : BeControl() {
    val items: IOptProperty<List<BeGridElement>> = OptProperty()
}

class BeGridLayoutPanel : BeControl() {
    val items: IOptProperty<List<BeGridElement>> = OptProperty()
}

class BeMigLayout : BeControl() {
    val items: IOptProperty<List<BeGridElement>> = OptProperty()
}

/**
 * columns gives one size per column; rows are replaced as a whole list through items, and spacing
 * defaults to None with multiplier 1.
 */
class BeSpanGrid(
    val columns: List<BeUnitSize>,
    val intercellSpacing: BeMarginItem = BeMarginItem(BeMarginType.None, 1)
) : BeControl() {
    val items: IOptProperty<List<BeSpanRowElement>> = OptProperty()
}

/**
 * Same layout as BeSpanGrid, but its rows live in a viewable list, so single rows can be added or
 * removed and observed one at a time.
 */
class BeMutableSpanGrid(
    val columns: List<BeUnitSize>,
    val intercellSpacing: BeMarginItem = BeMarginItem(BeMarginType.None, 1)
) : BeControl() {
    val items: IMutableViewableList<BeSpanRowElement> = ViewableList()
}

class BeTab(val title: String, val content: BeControl) : BeControl()

/**
 * Tabs are held in a viewable list, so they can be added or removed after building; each BeTab's
 * title and content are fixed.
 */
class BeTabbedControl : BeControl() {
    val tabs: IMutableViewableList<BeTab> = ViewableList()
}

class BeSplitControl(val firstPanel: BeControl, val secondPanel: BeControl) : BeControl()
class BeScrollablePanel(val content: BeControl, val scrollbarPolicy: BeScrollbarPolicy = BeScrollbarPolicy.BOTH) : BeControl()
class BeToolWindow(val content: BeControl) : BeControl()
class BeEditorNotificationPanel(val content: BeControl) : BeControl()

/**
 * Starts expanded, with no header text until one is set.
 */
class BeCollapsiblePanel(val content: BeControl, val changeParentSize: BeChangeOwnerSize = BeChangeOwnerSize.NONE) : BeControl() {
    val headerText: IOptProperty<String> = OptProperty()
    val isExpanded: IProperty<Boolean> = Property(true)
}

/**
 * content is an OptProperty, so the dialog's body can be set or replaced after building.
 */
class BeDialog : BeControl() {
    val content: IOptProperty<BeControl> = OptProperty()
}

open class BeDynamicControlContainer : BeControl() {
    val content: IOptProperty<BeControl> = OptProperty()
}

/**
 * Left and right items change one at a time, while the primary item lists are replaced whole.
 */
class BeToolbar(val content: BeControl) : BeControl() {
    val leftItems: IMutableViewableList<BeControl> = ViewableList()
    val rightItems: IMutableViewableList<BeControl> = ViewableList()
    val primaryLeftItems: IOptProperty<List<BeControl>> = OptProperty()
    val primaryRightItems: IOptProperty<List<BeControl>> = OptProperty()
}

class BeToolbarComboWidget : BeControl() {
    val text: IProperty<String> = Property("")
    val leftIcons: IMutableViewableList<IconModel> = ViewableList()
    val rightIcons: IMutableViewableList<IconModel> = ViewableList()
    val isExpandable: IProperty<Boolean> = Property(true)
    /**
     * Starts at 0; doListener carries an Int and doAction carries a rectangle.
     */
    val listenersCount: IProperty<Int> = Property(0)
    val doListener: ISignal<Int> = Signal()
    val doAction: ISignal<RectangleModel> = Signal()
}

// Progress

sealed class BeProgressKind
class IndefiniteProgress : BeProgressKind()
class CancelableProgress : BeProgressKind()

/**
 * fraction starts at 0.0, and both texts are optional.
 */
class DefiniteProgress(val taskName: BeAbstractText? = null, val stepName: BeAbstractText? = null) : BeProgressKind() {
    val fraction: IProperty<Double> = Property(0.0)
}

/**
 * A plain holder rather than a bindable control; header and description start null and progress
 * starts at 0.0.
 */
class TaskProgressModel {
    val header: IProperty<String?> = Property(null)
    val description: IProperty<String?> = Property(null)
    val progress: IProperty<Double> = Property(0.0)
}

class TaskProgress(val taskModel: TaskProgressModel) : BeProgressKind()

/**
 * execute fires one of the kinds above; only DefiniteProgress and TaskProgress carry values that
 * change over time.
 */
class BeProgress : BeControl() {
    val execute: ISignal<BeProgressKind> = Signal()
    val color: IProperty<BeProgressColor> = Property(BeProgressColor.Default)
}

// Tree grid

open class BeTreeGridLine(val columnElements: List<BeControl>) : BeControl() {
    /**
     * Lines nest through this list to any depth; a line starts collapsed and unselected.
     */
    val children: IMutableViewableList<BeTreeGridLine> = ViewableList()
    val isExpanded: IProperty<Boolean> = Property(false)
    val isSelected: IProperty<Boolean> = Property(false)
    /** Fired by the view when the line is opened: double-clicked, as the grid's DoubleClickBehavior says. */
    val navigate: ISignal<Unit> = Signal()

    /**
     * JvmName gives Java callers expandedProperty() and selectedProperty(), which avoids a clash
     * with the getters isExpanded() and isSelected() generated for the properties of the same
     * names.
     */
    @JvmName("expandedProperty") fun isExpanded() = isExpanded
    @JvmName("selectedProperty") fun isSelected() = isSelected
}

/**
 * columns and childOffset are plain parameters, exposed below as columnDefinitions and
 * childOffsetSize; the other settings are fixed when built, apart from the four reactive ones in
 * the body.
 */
class BeTreeConfiguration(
    columns: List<BeColumnDefinition>,
    val selection: BeTreeSelection = BeTreeSelection.Single,
    val supportsKeyboardNavigation: Boolean = true,
    childOffset: ChildOffsetSize = ChildOffsetSize.DEFAULT,
    val rowHoverable: Boolean = true,
    val expandOnFullRowClick: Boolean = false,
    val doubleClickBehavior: DoubleClickBehavior = DoubleClickBehavior.DEFAULT_IDE,
    val scrollUnit: Int = 16,
    val showAsList: Boolean = false,
    val hasHeader: Boolean = true,
    val autoStartEditing: Boolean = false,
    val visibleRowsCount: Int = 10,
    val changeParentSize: BeChangeOwnerSize = BeChangeOwnerSize.NONE,
    val showBorders: BeLineBorder = BeLineBorder(),
    val backendContextMenu: BeBackendContextMenu? = null
) {
    val columnDefinitions = columns
    val childOffsetSize = childOffset
    val speedSearch: IOptProperty<BeSpeedSearch> = OptProperty()
    val infiniteCycleScroll: IOptProperty<Boolean> = OptProperty()
    val autoScroll: IOptProperty<BeScrollSettings> = OptProperty()
    val selectOnMouseOver: IProperty<Boolean> = Property(false)
}

/**
 * The root line is stored as fakeRoot and the configuration as configuration; validation starts in
 * the passed state.
 */
class BeTreeGrid(root: BeTreeGridLine, treeConfiguration: BeTreeConfiguration) : BeControl() {
    val fakeRoot = root
    val configuration = treeConfiguration
    val validationResult: IProperty<ValidationResult> = Property(ValidationResult())
    val revalidate: ISignal<ValidationTrigger> = Signal()
    /**
     * Starts empty, as sortKeys does.
     */
    val viewToModelMap: IProperty<List<Int>> = Property(emptyList())
    val sortKeys: IProperty<List<BeSortKey>> = Property(emptyList())
    val progress: IProperty<Boolean> = Property(false)
    val emptyText: IProperty<BeEmptyText?> = Property(null)
    // sent by the view
    val mouseClick: ISignal<BeTreeGridClick> = Signal()
    /**
     * Carries a list, so one Enter press can report several lines at once.
     */
    val keyboardEnter: ISignal<List<BeTreeGridLine>> = Signal()
    val focusGained: ISignal<Unit> = Signal()
}

/**
 * clickCount is passed on as given, so a handler can tell a double click (2) from a single click
 * (1).
 */
data class BeTreeGridClick(val line: BeTreeGridLine, val column: Int, val clickCount: Int)
