// Plain host stand-in: com.intellij.openapi.util.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.awt.Component
import java.awt.Graphics
import java.util.IdentityHashMap
import javax.swing.Icon

annotation class NlsSafe

data class Pair<out A, out B>(@JvmField val first: A, @JvmField val second: B)

data class TextRange(val startOffset: Int, val endOffset: Int)

/** Blank 16x16 icon standing for the host icon at [path]. */
class DummyIcon(private val path: String) : Icon {
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
    override fun toString() = path
}

/** Disposes children registered on a parent together with it. */
object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

    fun register(parent: Disposable, child: Disposable) {
        synchronized(children) { children.getOrPut(parent) { mutableListOf() }.add(child) }
    }

    /**
     * Disposing the same object twice calls its dispose() twice here; the host Disposer skips one
     * already disposed.
     */
    fun dispose(disposable: Disposable) {
        synchronized(children) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
        disposable.dispose()
    }
}
