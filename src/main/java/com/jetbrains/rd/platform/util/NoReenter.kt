package com.jetbrains.rd.platform.util

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Keys are compared by identity, so equal but distinct keys do not block each other.
 */
private val running = ThreadLocal.withInitial { Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()) }

/** Runs [block] unless a block for the same [key] is already running on this thread's stack. */
fun noReenter(key: Any, block: () -> Unit) {
  val keys = running.get()
  // A nested call with the same key returns without running its block.
  if (!keys.add(key)) return
  try {
    block()
  }
  finally {
    // The key is released even if the block throws.
    keys.remove(key)
  }
}
