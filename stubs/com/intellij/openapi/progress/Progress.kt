// Plain host stand-in: progress helpers.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.startCoroutine

/** Runs [action] to its end on the calling thread, which executes every resumption of it. */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T {
    val queue = LinkedBlockingQueue<Runnable>()
    val result = AtomicReference<Result<T>>()
    val scope = CoroutineScope(object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = queue.put(block)
    })
    action.startCoroutine(scope, Continuation(scope.coroutineContext) { result.set(it); queue.put {} })
    while (result.get() == null) queue.take().run()
    return result.get().getOrThrow()
}
