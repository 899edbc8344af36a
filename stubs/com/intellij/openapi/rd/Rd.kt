// Plain host stand-in: lifetime-to-disposable bridge.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

/** A disposable that is disposed (with its registered children) when this lifetime ends. */
fun Lifetime.createNestedDisposable(): Disposable = Disposable {}.also { d -> onTermination { Disposer.dispose(d) } }
