// Plain host stand-in: Disposable.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
