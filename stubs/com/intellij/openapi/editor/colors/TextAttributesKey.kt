// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.TextAttributesKey: the name of a
// color setting of the editor's color scheme, with its default colors.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.util.concurrent.ConcurrentHashMap

class TextAttributesKey private constructor(val externalName: String, val defaultAttributes: TextAttributes?) {
  override fun toString(): String = externalName

  companion object {
    private val keys = ConcurrentHashMap<String, TextAttributesKey>()

    /** The key of that name (the diff colours are known from the start). */
    @JvmStatic
    fun find(externalName: String): TextAttributesKey {
      com.intellij.openapi.diff.DiffColors.DIFF_INSERTED
      return createTextAttributesKey(externalName)
    }

    @JvmStatic
    fun createTextAttributesKey(externalName: String): TextAttributesKey =
      keys.computeIfAbsent(externalName) { TextAttributesKey(it, null) }

    @JvmStatic
    fun createTextAttributesKey(externalName: String, defaultAttributes: TextAttributes): TextAttributesKey =
      keys.computeIfAbsent(externalName) { TextAttributesKey(it, defaultAttributes) }
  }
}
