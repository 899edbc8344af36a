// A small working stand-in for the reactive library's properties, signals and lists, written for
// this project.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

interface ISource<out T> {
    /** Calls [handler] until [lifetime] ends. */
    fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
    fun fire(value: T)
}

class Signal<T> : ISignal<T> {
    @Volatile
    private var handlers = listOf<Pair<Lifetime, (T) -> Unit>>()

    override fun fire(value: T) = handlers.forEach { (lt, h) -> if (lt.isAlive) h(value) }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        val entry = lifetime to handler
        synchronized(this) { handlers = handlers + entry }
        lifetime.onTermination { synchronized(this) { handlers = handlers.filter { it !== entry } } }
    }
}

fun ISignal<Unit>.fire() = fire(Unit)

/** A value holder: `advise` delivers the present value (if any) and then each change; `change` only the changes. */
interface IPropertyBase<out T> : ISource<T> {
    val change: ISource<T>

    /** Gives each value a lifetime that ends when the value changes or [lifetime] ends. */
    fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
        var current: LifetimeDefinition? = null
        advise(lifetime) { v ->
            current?.terminate()
            if (lifetime.isAlive) lifetime.createNested().also { current = it }.let { handler(it, v) }
        }
    }
}

interface IPropertyView<out T> : IPropertyBase<T> {
    val value: T

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        change.advise(lifetime, handler)
        handler(value)
    }
}

interface IProperty<T> : IPropertyView<T> {
    override var value: T
    fun set(value: T) { this.value = value }

    /** `setValue(v)` is `set(v)`; a member function of that name would clash with the JVM setter of [value]. */
    val setValue: (T) -> Unit get() = ::set
}

/** Setting a value equal to the current one is no change. */
open class Property<T>(initial: T) : IProperty<T> {
    private val signal = Signal<T>()
    override val change: ISource<T> get() = signal
    override var value: T = initial
        set(v) {
            if (v == field) return
            field = v
            signal.fire(v)
        }
}

interface IOptProperty<T : Any> : IPropertyBase<T> {
    val valueOrNull: T?
    val value: T get() = valueOrNull ?: throw IllegalStateException("Property has no value")
    val hasValue: Boolean get() = valueOrNull != null
    fun set(value: T)

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        change.advise(lifetime, handler)
        valueOrNull?.let(handler)
    }
}

class OptProperty<T : Any>() : IOptProperty<T> {
    constructor(initial: T) : this() { set(initial) }

    private val signal = Signal<T>()
    override val change: ISource<T> get() = signal
    override var valueOrNull: T? = null
        private set

    override fun set(value: T) {
        if (value == valueOrNull) return
        valueOrNull = value
        signal.fire(value)
    }
}

fun <T : Any> IOptProperty<T>.valueOrDefault(default: T): T = valueOrNull ?: default

/** A read-only property computed by [get] from [sources]; it reports only changes of the computed value. */
private class Derived<T>(private val sources: List<IPropertyBase<*>>, private val get: () -> T) : IPropertyView<T> {
    override val value get() = get()
    override val change = object : ISource<T> {
        override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
            var last = get()
            sources.forEach { s ->
                s.change.advise(lifetime) {
                    val v = get()
                    if (v != last) { last = v; handler(v) }
                }
            }
        }
    }
}

fun <T, R> IPropertyView<T>.map(f: (T) -> R): IPropertyView<R> = Derived(listOf(this)) { f(value) }

fun <T1, T2, R> IPropertyView<T1>.compose(other: IPropertyView<T2>, f: (T1, T2) -> R): IPropertyView<R> =
    Derived(listOf(this, other)) { f(value, other.value) }

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) = advise(lifetime) { if (it != null) handler(it) }

/** Calls [action] with a lifetime for each period in which the value is true. */
fun IPropertyBase<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) = view(lifetime) { lt, v -> if (v) action(lt) }

/** Copies each value of this source into [target] while [lifetime] lasts. */
fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<in T>) = advise(lifetime) { target.set(it) }

/**
 * Two-way binding: this property's values go to the view through [pushToView] (at once, then on each change);
 * [subscribeFromView] receives the callback with which the view reports its changes back.
 */
fun <T> IProperty<T>.bind(lifetime: Lifetime, pushToView: (T) -> Unit, subscribeFromView: (change: (T) -> Unit) -> Unit) {
    var busy = false
    fun guarded(action: () -> Unit) {
        if (busy) return
        busy = true
        try { action() } finally { busy = false }
    }
    advise(lifetime) { guarded { pushToView(it) } }
    subscribeFromView { v -> guarded { value = v } }
}

enum class AddRemove { Add, Remove }

/** A list that reports its changes; replacing an element is a Remove followed by an Add. */
interface IViewableList<T> : List<T>, ISource<IViewableList.Event<T>> {
    data class Event<T>(val kind: AddRemove, val index: Int, val value: T)

    /** Later changes only. */
    val change: ISource<Event<T>>

    /** Reports every present element as an Add at once, then each change. */
    override fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
        if (!lifetime.isAlive) return
        var i = 0
        while (i < size) handler(Event(AddRemove.Add, i, this[i++]))
        change.advise(lifetime, handler)
    }

    fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) = advise(lifetime) { handler(it.kind, it.index, it.value) }

    /** Gives each element a lifetime that ends on its removal or when [lifetime] ends. */
    fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
        val lifetimes = ArrayList<LifetimeDefinition>()
        adviseAddRemove(lifetime) { kind, i, v ->
            if (kind == AddRemove.Remove) lifetimes.removeAt(i).terminate()
            else lifetime.createNested().also { lifetimes.add(i, it) }.let { handler(it, i, v) }
        }
    }
}

interface IMutableViewableList<T> : MutableList<T>, IViewableList<T>

class ViewableList<T>(private val storage: MutableList<T> = mutableListOf()) : AbstractMutableList<T>(), IMutableViewableList<T> {
    private val signal = Signal<IViewableList.Event<T>>()
    override val change: ISource<IViewableList.Event<T>> get() = signal
    override val size get() = storage.size

    override fun get(index: Int) = storage[index]

    override fun add(index: Int, element: T) {
        storage.add(index, element)
        signal.fire(IViewableList.Event(AddRemove.Add, index, element))
    }

    override fun removeAt(index: Int): T = storage.removeAt(index).also { signal.fire(IViewableList.Event(AddRemove.Remove, index, it)) }

    override fun set(index: Int, element: T): T {
        val old = storage[index]
        if (old !== element) {
            removeAt(index)
            add(index, element)
        }
        return old
    }
}
