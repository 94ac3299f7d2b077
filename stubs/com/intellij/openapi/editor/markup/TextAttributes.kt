// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.TextAttributes: colors of text.
package com.intellij.openapi.editor.markup

import java.awt.Color

open class TextAttributes(
  var foregroundColor: Color? = null,
  var backgroundColor: Color? = null,
  var effectColor: Color? = null,
  var fontType: Int = 0,
  var effectType: EffectType? = null,
)
