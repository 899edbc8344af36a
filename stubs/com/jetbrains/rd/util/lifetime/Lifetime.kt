// A small working stand-in for the reactive library's lifetimes, written for this project.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.JobImpl

/** Ends once; termination runs the registered actions in reverse order and ends nested lifetimes. */
open class Lifetime internal constructor() {
    private val actions = ArrayList<() -> Unit>()

    @Volatile
    var isAlive = true
        private set

    /** Cancelled when this lifetime ends. */
    val coroutineScope: CoroutineScope by lazy { CoroutineScope(JobImpl(null).also { onTermination(it::cancel) }) }

    private fun add(action: () -> Unit): Boolean = this === Eternal || synchronized(actions) { isAlive.also { if (it) actions += action } }

    /** Runs [action] when this lifetime ends, or at once if it already has. */
    fun onTermination(action: () -> Unit) {
        if (!add(action)) action()
    }

    fun createNested(): LifetimeDefinition {
        val nested = LifetimeDefinition()
        val end = { nested.terminate() }
        if (add(end)) nested.onTermination { synchronized(actions) { actions -= end } } else nested.terminate()
        return nested
    }

    protected fun end() {
        val list = synchronized(actions) {
            if (!isAlive) return
            isAlive = false
            actions.reversed().also { actions.clear() }
        }
        list.forEach { runCatching(it).onFailure(Throwable::printStackTrace) }
    }

    companion object {
        val Eternal: Lifetime = Lifetime()
    }
}

class LifetimeDefinition : Lifetime() {
    val lifetime: Lifetime get() = this

    fun terminate() = end()
}
