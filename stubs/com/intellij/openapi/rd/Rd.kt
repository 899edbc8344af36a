// Plain host stand-in: lifetime-to-disposable bridge.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

/** A new disposable (an object: a lambda here would be one shared instance) disposed with its children when this lifetime ends. */
fun Lifetime.createNestedDisposable(): Disposable = object : Disposable { override fun dispose() {} }.also { d -> onTermination { Disposer.dispose(d) } }
