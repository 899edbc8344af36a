// Plain host stand-in: PaintUtil.
package com.intellij.ui.paint

object PaintUtil {
    enum class RoundingMode { ROUND }
}
