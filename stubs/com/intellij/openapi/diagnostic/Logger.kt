// Plain host stand-in: Logger; warnings and errors go to stderr.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val name: String) {
    var isDebugEnabled = false
    var isTraceEnabled = false

    fun trace(message: String) = log(isTraceEnabled, "TRACE", message, null)
    fun debug(message: String, t: Throwable? = null) = log(isDebugEnabled, "DEBUG", message, t)
    fun warn(message: String, t: Throwable? = null) = log(true, "WARN", message, t)
    fun error(message: String, t: Throwable? = null) = log(true, "ERROR", message, t)

    private fun log(enabled: Boolean, level: String, message: String, t: Throwable?) {
        if (!enabled) return
        System.err.println("$level [$name] $message")
        t?.printStackTrace()
    }

    companion object {
        fun getInstance(cl: Class<*>) = Logger(cl.name)
    }
}

inline fun Logger.trace(message: () -> String) {
    if (isTraceEnabled) trace(message())
}
