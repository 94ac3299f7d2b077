// Stands in for the IntelliJ Platform (com.intellij.ui.ColorUtil): colour arithmetic.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
  /** [c1] blended towards [c2] by [balance] (0 gives c1, 1 gives c2). */
  @JvmStatic
  fun mix(c1: Color, c2: Color, balance: Double): Color {
    val b = balance.coerceIn(0.0, 1.0)
    fun ch(a: Int, z: Int) = (a + (z - a) * b).toInt().coerceIn(0, 255)
    return Color(ch(c1.red, c2.red), ch(c1.green, c2.green), ch(c1.blue, c2.blue), ch(c1.alpha, c2.alpha))
  }

  @JvmStatic fun toAlpha(color: Color?, alpha: Int): Color = (color ?: Color.BLACK).let { Color(it.red, it.green, it.blue, alpha.coerceIn(0, 255)) }

  /** "#rrggbb". */
  @JvmStatic fun toHtmlColor(color: Color): String = String.format("#%02x%02x%02x", color.red, color.green, color.blue)
}
