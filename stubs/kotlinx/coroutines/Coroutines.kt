// A small working stand-in for the kotlinx.coroutines names this project uses, written for it on
// top of kotlin-stdlib's coroutine intrinsics.
package kotlinx.coroutines

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.schedule
import kotlin.coroutines.*
import kotlin.time.Duration

typealias CancellationException = java.util.concurrent.CancellationException

interface CoroutineScope {
    val coroutineContext: CoroutineContext
}

fun CoroutineScope(context: CoroutineContext): CoroutineScope = object : CoroutineScope {
    override val coroutineContext = if (context[Job] == null) context + JobImpl(null) else context
}

interface Job : CoroutineContext.Element {
    val isActive: Boolean
    fun cancel()

    companion object Key : CoroutineContext.Key<Job>
}

internal class JobImpl(parent: Job?) : AbstractCoroutineContextElement(Job), Job {
    private val handlers = LinkedHashSet<() -> Unit>()
    private var cancelled = false
    private var done = false
    private val unlink = (parent as? JobImpl)?.onCancel(::cancel)

    override val isActive get() = synchronized(this) { !cancelled && !done }

    /** Runs [h] on cancellation (at once if already cancelled); the result unregisters it. */
    fun onCancel(h: () -> Unit): () -> Unit {
        synchronized(this) {
            if (!cancelled) {
                handlers += h
                return { synchronized(this) { handlers -= h } }
            }
        }
        h()
        return {}
    }

    override fun cancel() {
        val hs = synchronized(this) {
            if (cancelled) return
            cancelled = true
            handlers.toList().also { handlers.clear() }
        }
        unlink?.invoke()
        hs.forEach { it() }
    }

    /**
     * Ends the job at once without waiting for child jobs, unlike kotlinx.coroutines, where a
     * launched job completes only after its children.
     */
    fun complete() {
        synchronized(this) { done = true; if (handlers.isNotEmpty()) return }
        unlink?.invoke()
    }

    fun check() {
        if (synchronized(this) { cancelled }) throw CancellationException("Job was cancelled")
    }
}

abstract class CoroutineDispatcher : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    abstract fun dispatch(context: CoroutineContext, block: Runnable)

    override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = object : Continuation<T> {
        override val context get() = continuation.context
        override fun resumeWith(result: Result<T>) = dispatch(context, Runnable { continuation.resumeWith(result) })
    }
}

object Dispatchers {
    val Default: CoroutineDispatcher = object : CoroutineDispatcher() {
        // An unbounded cached pool, unlike kotlinx.coroutines, whose Default dispatcher is limited
        // to about one thread per CPU core.
        private val pool = Executors.newCachedThreadPool { Thread(it, "Dispatchers.Default").apply { isDaemon = true } }
        override fun dispatch(context: CoroutineContext, block: Runnable) = pool.execute(block)
    }
}

/** Starts [block] on the context's dispatcher (Default if none); it stops at its next suspension once cancelled. */
fun CoroutineScope.launch(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job {
    var ctx = coroutineContext + context
    if (ctx[ContinuationInterceptor] == null) ctx += Dispatchers.Default
    val job = JobImpl(ctx[Job])
    val scope = CoroutineScope(ctx + job)
    val start: suspend () -> Unit = { job.check(); scope.block() }
    start.startCoroutine(Continuation(scope.coroutineContext) { result ->
        job.complete()
        // A failure other than cancellation is only printed here, while kotlinx.coroutines would
        // also cancel the parent job and pass the failure to the exception handler.
        result.exceptionOrNull()?.takeUnless { it is CancellationException }?.printStackTrace()
    })
    return job
}

private val timer by lazy { Timer("delay", true) }

/** Resumes through the dispatcher after [timeMillis]; throws CancellationException if the job is cancelled. */
suspend fun delay(timeMillis: Long) {
    val job = coroutineContext[Job] as? JobImpl
    job?.check()
    if (timeMillis <= 0) return
    suspendCoroutine { c ->
        val once = AtomicBoolean()
        var task: TimerTask? = null
        val unregister = job?.onCancel {
            task?.cancel()
            if (once.compareAndSet(false, true)) c.resumeWithException(CancellationException("Job was cancelled"))
        } ?: {}
        task = timer.schedule(timeMillis) { if (once.compareAndSet(false, true)) { unregister(); c.resume(Unit) } }
    }
    job?.check()
}

suspend fun delay(duration: Duration) = delay(duration.inWholeMilliseconds)
