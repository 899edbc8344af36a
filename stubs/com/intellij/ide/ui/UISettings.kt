// Plain stand-in for the host platform's UISettings.
package com.intellij.ide.ui

object UISettings {
    /**
     * This is always true in this stub. In the platform, a registry flag decides.
     */
    fun isIdeHelpTooltipEnabled() = true
}
