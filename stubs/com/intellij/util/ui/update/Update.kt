// Plain stand-in for the host platform's com.intellij.util.ui.update.
package com.intellij.util.ui.update

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.awt.Component
import javax.swing.Timer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration

/** A task for a [MergingUpdateQueue]; queued updates with equal [identity] merge into the latest one. */
abstract class Update(val identity: Any) : Runnable

/** Runs queued updates on the Swing event thread [mergingTimeSpan] ms after the first of them was queued. */
open class MergingUpdateQueue(val name: String, mergingTimeSpan: Int) {
    private val pending = LinkedHashMap<Any, Update>()
    private val timer = Timer(mergingTimeSpan) { flush() }.apply { isRepeats = false }

    fun queue(update: Update) {
        synchronized(pending) { pending.remove(update.identity); pending[update.identity] = update }
        timer.start()
    }

    fun cancelAllUpdates() {
        synchronized(pending) { pending.clear() }
        timer.stop()
    }

    private fun flush() = synchronized(pending) { pending.values.toList().also { pending.clear() } }.forEach { it.run() }
}

interface UpdateQueue<T> {
    fun queue(item: T)
}

/** Builds an [UpdateQueue] that runs an action on the latest queued item once its delay has passed. */
class DebouncedUpdates<T> private constructor(private val scope: CoroutineScope, private val delay: Duration) {
    private var context: CoroutineContext = EmptyCoroutineContext
    private var restartTimer = false

    fun withContext(context: CoroutineContext) = apply { this.context = context }
    /**
     * This stub ignores the component; the platform's version runs updates in that component's
     * modality state.
     */
    fun withComponentModality(component: Component) = this
    fun restartTimerOnAdd(restart: Boolean) = apply { restartTimer = restart }

    fun runLatest(action: suspend (T) -> Unit): UpdateQueue<T> = object : UpdateQueue<T> {
        private var latest: T? = null
        private var job: Job? = null
        private var generation = 0
        private val lock = Any()

        override fun queue(item: T) = synchronized(lock) {
            latest = item
            if (job != null && !restartTimer) return
            job?.cancel()
            val current = ++generation
            job = scope.launch(context) {
                delay(delay)
                @Suppress("UNCHECKED_CAST")
                val value = synchronized(lock) {
                    if (current != generation) return@launch
                    job = null
                    latest as T
                }
                action(value)
            }
        }
    }

    companion object {
        fun <T> forScope(scope: CoroutineScope, name: String, delay: Duration) = DebouncedUpdates<T>(scope, delay)
    }
}
