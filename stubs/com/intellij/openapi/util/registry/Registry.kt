// Plain host stand-in: Registry: keys read from system properties.
package com.intellij.openapi.util.registry

object Registry {
    /**
     * Only system properties are read here, an unset key giving false; the host registry has its
     * own defaults.
     */
    fun `is`(key: String): Boolean = System.getProperty(key).toBoolean()
}
