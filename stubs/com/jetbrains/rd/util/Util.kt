// A small working stand-in for the reactive library's collection helpers, written for this project.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

fun <K : Any, V : Any> concurrentMapOf(): MutableMap<K, V> = ConcurrentHashMap()

/** Puts a key that must not be present yet; the entry is removed when [lifetime] ends. */
fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
    require(!containsKey(key)) { "Key is already present: $key" }
    put(key, value)
    lifetime.onTermination { remove(key, value) }
}
