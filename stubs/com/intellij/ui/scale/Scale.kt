// Plain host stand-in: UI scale: the user scale is 1 unless [JBUIScale.userScale] is set.
package com.intellij.ui.scale

enum class DerivedScaleType { EFF_USR_SCALE, PIX_SCALE }

object JBUIScale {
    @Volatile var userScale = 1f
    fun scale(f: Float): Float = f * userScale
}

/** User scale times system (device) scale gives the pixel scale. */
class ScaleContext(private val usrScale: Double = JBUIScale.scale(1f).toDouble(), private val sysScale: Double = 1.0) {
    /**
     * The system scale is 1 unless given, whatever the screen; the host takes it from the device.
     */
    fun getScale(type: DerivedScaleType): Double = when (type) {
        DerivedScaleType.EFF_USR_SCALE -> usrScale
        DerivedScaleType.PIX_SCALE -> usrScale * sysScale
    }
}
