// Plain host stand-in: VirtualFile.
package com.intellij.openapi.vfs

open class VirtualFile(val presentableName: String)
