// Plain host stand-in: application: work is posted to the Swing event thread.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

class Application {
    /**
     * This posts straight to the Swing queue, with no modality state as the platform uses.
     */
    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
    private val application = Application()
    fun getApplication() = application
}

private object SwingDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

val Dispatchers.EDT: CoroutineDispatcher get() = SwingDispatcher
val Dispatchers.UI: CoroutineDispatcher get() = SwingDispatcher
