// Plain host stand-in: com.intellij.util.text.
package com.intellij.util.text

fun String?.nullize(): String? = if (isNullOrEmpty()) null else this
