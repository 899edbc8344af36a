/*
 * Builds a demo panel of combo boxes in grid rows, all tied to the lifetime passed to content.
 * Plain combos report picks through callbacks into a shared label, while others are bound to model
 * properties, so several controls and labels stay in step. Two ViewableList instances back combos
 * that the Check button from getCheckButton rebuilds. Editable combos either keep free text in a
 * property or map typed text back to an item.
 */
package com.jetbrains.rd.ui.bedsl.demo

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.comboboxFromEnum
import com.jetbrains.rd.ui.bedsl.dsl.editableCombobox
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.setText
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

class DemoComboTab(private val model: DemoUITestModel) {

	fun content(lifetime: Lifetime): BeControl {
		val strings = mutableListOf("one", "two", "three")
		val ints = mutableListOf(1, 2, 3)
		val strings2 = mutableListOf("1", "2", "3")
		val ints2 = mutableListOf(1, 2, 3)
		val mutableListStrings = ViewableList(strings2)
		val mutableListInts = ViewableList(ints2)
		// Shared by the callbacks of the first two combos and shown in the column beside them, so
		// it holds the latest pick from either.
		val labelWithResult = label("Nothing selected now")
		return verticalGrid {
			row {
				horizontalGrid {
					column {
						verticalGrid {
							row {
								combobox(lifetime, strings) { setText(labelWithResult, it) }
							}
							row {
								combobox(lifetime, ints, onSelected = { setText(labelWithResult, it.toString()) }) {
									withMargin(label("$it number"), BeMarginsBuilder.checkBoxInTreeMargin)
								}
							}
						}
					}
					column { labelWithResult }
				}
			}
			row {
				horizontalGrid {
					column {
						verticalGrid {
							row {
								// Bound to the same model property as later combos and the label
								// beside it, so a pick here shows in all of them.
								combobox(model.stringProperty, lifetime, strings)
							}
							row {
								combobox(model.intProperty, lifetime, ints) { label("$it number") }
							}
						}
					}
					column {
						label(model.stringProperty, lifetime)
					}
				}
			}
			row {
				comboboxFromEnum(model.enumProperty, lifetime)
			}
			row {
				val stringsComboBox = combobox(model.stringProperty, lifetime, mutableListStrings)
				val intsComboBox = combobox(model.intProperty, lifetime, mutableListInts) { label("$it number") }
				horizontalGrid {
					column {
						verticalGrid {
							row { stringsComboBox }
							row { intsComboBox }
						}
					}
					column {
						getCheckButton(lifetime, mutableListStrings, mutableListInts, stringsComboBox, intsComboBox, strings, ints)
					}
				}
			}
			row {
				verticalGrid("auto,auto") {
					val lampChangeProp = Property("Test")
					val text = label("")
					// With the "auto,auto" columns, newRowChild starts a row and existingRowChild
					// fills its second cell, so each editable combo sits beside its output.
					newRowChild { editableCombobox(lampChangeProp, lifetime,strings) }
					existingRowChild { label(lampChangeProp, lifetime) }
					newRowChild { editableCombobox(lifetime, strings) { setText(text, it) } }
					existingRowChild { text }
				}
			}
			row {
				// Typed text is mapped with toIntOrNull, so text that is not a whole number yields
				// null rather than an item.
				val stringsEditableComboBox = editableCombobox(model.stringProperty, lifetime, ints, renderer = { label("$it") }) { it.toIntOrNull() }
				verticalGrid {
					row {
						stringsEditableComboBox
					}
					row {
						// Uses the list the Check button rebuilds, so its items change while that
						// button runs.
						editableCombobox(model.stringProperty, lifetime, mutableListInts, renderer = { label("$it") }) { it.toIntOrNull() }
					}
				}
			}
		}
	}

	private fun getCheckButton(
		lifetime: Lifetime,
		mutableListStrings: ViewableList<String>,
		mutableListInts: ViewableList<Int>,
		stringsComboBox: BeComboBox,
		intsComboBox: BeComboBox,
		strings: MutableList<String>,
		ints: MutableList<Int>
	): BeButton {
		return button("Check", lifetime) {
			// Fills both lists, moves the selection, then empties them again;
			// a negative removeF removes from the end, otherwise always at removeF
			fun add(removeF: Int) {
				for (i in 0..4) {
					for (j in 0..4) {
						mutableListStrings.add(j.toString())
						mutableListInts.add(j)
					}
					stringsComboBox.selectedIndex.value = i
					intsComboBox.selectedIndex.value = i
					for (j in 4 downTo 0) {
						// Example: with five items, removeF -1 removes at 4, 3, 2, 1, 0 and
						// removeF 0 removes at 0 five times; both empty the lists before the next
						// pass.
						val remove = if (removeF >= 0) removeF else j
						mutableListStrings.removeAt(remove)
						mutableListInts.removeAt(remove)
					}
				}
			}
			// Clearing first puts the five added items at indices 0 to 4, which the removals in
			// add rely on.
			mutableListStrings.clear()
			mutableListInts.clear()
			add(-1)
			add(0)
			// Refills from strings and ints, so the strings combo ends with "one", "two", "three"
			// rather than its first items; index 1 then selects "two" and 2.
			mutableListStrings.addAll(strings)
			mutableListInts.addAll(ints)
			stringsComboBox.selectedIndex.value = 1
			intsComboBox.selectedIndex.value = 1
		}
	}


}
