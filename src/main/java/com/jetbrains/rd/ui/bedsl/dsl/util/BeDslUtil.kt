package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeCommonBehavior

/** Text of an enum constant, read by reflection on the constant's field. */
annotation class Description(val description: String)

/** Predefined behavior of an enum constant, read by reflection on the constant's field. */
annotation class CommonBehavior(val behavior: BeCommonBehavior)

/** Guards against re-entrance: [Execute] skips its block while another one is running. */
class BeLocalCookie {
    private var running = false

    @Suppress("FunctionName")
    fun Execute(action: () -> Unit) {
        // A nested call made while a block is running returns at once without running its block,
        // so a single flag is enough and no count is kept.
        if (running) return
        running = true
        try {
            action()
        } finally {
            // The flag is reset in finally, so an action that throws does not lock out every later
            // call.
            running = false
        }
    }
}
