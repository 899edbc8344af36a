/*
 * Builds BeMargin values from a left, top, right and bottom (type, amount) pair for each side. The
 * type-based and Int-based margin overloads both forward to the pair-based one, which wraps each
 * pair in a BeMarginItem in the same side order. The companion also holds predefined margins,
 * built once when it is first used, and an emptiness check.
 */
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeMarginItem
import com.jetbrains.ide.model.uiautomation.BeMarginType

class BeMarginsBuilder {
    companion object {
        /**
         * Looks only at each side's unit and ignores the amount, so a side of (None, 5) still
         * counts as empty.
         */
        val BeMargin.isEmpty: Boolean
            get() = bottom.unit == BeMarginType.None && left.unit == BeMarginType.None && right.unit == BeMarginType.None && top.unit == BeMarginType.None

        val instance = BeMarginsBuilder()

        /**
         * Must stay declared above the predefined margins, because companion properties initialize
         * in order and those margins use it as a default value.
         */
        private val emptyMargin = Pair(BeMarginType.None, 1)

        //Predefined margins
        val treeLineMargin = margin(Pair(BeMarginType.OnePx, 1), Pair(BeMarginType.OnePx, 1), Pair(BeMarginType.OnePx, 1), Pair(BeMarginType.OnePx, 1))

        val popupMargin = margin(Pair(BeMarginType.OnePx, 5), Pair(BeMarginType.OnePx, 5), Pair(BeMarginType.OnePx, 5), Pair(BeMarginType.OnePx, 5))

        /**
         * Only the left side gets the Checkbox type; top, right and bottom fall back to (None, 1).
         */
        val checkBoxSizeMargin = margin(Pair(BeMarginType.Checkbox, 1))

        /**
         * The Pair arguments select the pair-based overload, so top and bottom become (None, 1).
         */
        val checkBoxInTreeMargin = margin(left = Pair(BeMarginType.OnePx, 2), right = Pair(BeMarginType.OnePx, 2))

        //Constructors from margin types (each side with value 1)
        fun margin(
            left: BeMarginType = BeMarginType.None,
            top: BeMarginType = BeMarginType.None,
            right: BeMarginType = BeMarginType.None,
            bottom: BeMarginType = BeMarginType.None,
        ) = margin(Pair(left, 1), Pair(top, 1), Pair(right, 1), Pair(bottom, 1))

        //Constructors from numbers (BeMarginType.OnePx)
        fun margin(
            left: Int = 0,
            top: Int = 0,
            right: Int = 0,
            bottom: Int = 0
        ) = margin(Pair(BeMarginType.OnePx, left), Pair(BeMarginType.OnePx, top), Pair(BeMarginType.OnePx, right), Pair(BeMarginType.OnePx, bottom))

        //Constructor from pairs
        fun margin(
            left: Pair<BeMarginType, Int>,
            top: Pair<BeMarginType, Int> = emptyMargin,
            right: Pair<BeMarginType, Int> = emptyMargin,
            bottom: Pair<BeMarginType, Int> = emptyMargin,
        ) = BeMargin(
            BeMarginItem(left.first, left.second),
            BeMarginItem(top.first, top.second),
            BeMarginItem(right.first, right.second),
            BeMarginItem(bottom.first, bottom.second)
        )

        /**
         * Four BeMarginType arguments select the type-based overload, so each side gets amount 1.
         */
        fun allSidesMargin(marginType: BeMarginType) = margin(marginType,marginType,marginType,marginType)
    }
}
