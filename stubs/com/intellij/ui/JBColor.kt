// Stands in for the IntelliJ Platform (com.intellij.ui.JBColor): theme-aware colours; the stand-in's theme is light.
package com.intellij.ui

import java.awt.Color

open class JBColor(regular: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : Color(regular.rgb, true) {
  constructor(regular: Int, dark: Int) : this(Color(regular), Color(dark))

  companion object {
    /** A colour the theme names; the stand-in has no named colours and gives [defaultRgb]. */
    @JvmStatic fun namedColor(name: String, defaultRgb: Int): JBColor = JBColor(defaultRgb, defaultRgb)

    /** True for a light theme. */
    @JvmStatic fun isBright(): Boolean = true

    @JvmStatic fun foreground(): Color = Color.BLACK
  }
}
