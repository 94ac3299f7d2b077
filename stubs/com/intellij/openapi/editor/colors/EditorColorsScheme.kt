// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.EditorColorsScheme: the light
// scheme, with the colors of the keys that have defaults.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

open class EditorColorsScheme {
  open val defaultBackground: Color get() = Color.WHITE
  open val defaultForeground: Color get() = Color.BLACK

  /** The editor font's size (points) and the line spacing (a multiple of the font's height). */
  open val editorFontSize: Int get() = 13
  open val lineSpacing: Float get() = 1.0f

  open fun getAttributes(key: TextAttributesKey): TextAttributes = key.defaultAttributes ?: TextAttributes()

  open fun getColor(key: ColorKey?): Color? = null
}

/** Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.ColorKey. */
class ColorKey private constructor(val externalName: String) {
  companion object {
    @JvmStatic fun createColorKey(externalName: String): ColorKey = ColorKey(externalName)
  }
}
