// A small working stand-in for the reactive library's bindable base class, written for this project.
package com.jetbrains.rd.framework.base

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

open class RdBindableBase {
    private val extensions = ConcurrentHashMap<String, Any>()

    /** Returns the extension stored under [name], creating and storing it first if absent. */
    fun <T : Any> getOrCreateExtension(name: String, clazz: KClass<T>, create: () -> T): T =
        clazz.javaObjectType.cast(extensions.computeIfAbsent(name) { create() })

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getOrCreateExtension(name: String, create: () -> T): T = extensions.computeIfAbsent(name) { create() } as T

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getExtension(name: String): T? = extensions[name] as T?
}
