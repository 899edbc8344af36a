package com.jetbrains.rd.platform.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import java.util.concurrent.ConcurrentHashMap

/** Text attributes the backend registers under an id, and the keys they are known by. */
class TextAttributesRegistrationHost {
  private val keys = ConcurrentHashMap<String, TextAttributesKey>()

  /**
   * Registering an id again replaces the stored key, so later lookups get the newest one.
   */
  fun register(id: String, attributes: TextAttributes?): TextAttributesKey =
    TextAttributesKey(id, attributes).also { keys[id] = it }

  fun getTextAttributesKey(id: String): TextAttributesKey? = keys[id]

  /**
   * Returns null both for an unknown id and for an id registered with null attributes.
   */
  fun getTextAttributes(id: String): TextAttributes? = keys[id]?.defaultAttributes

  companion object {
    @JvmField val instance = TextAttributesRegistrationHost()
    fun getInstance() = instance
  }
}
