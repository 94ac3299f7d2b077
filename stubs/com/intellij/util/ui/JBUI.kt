// Stands in for the IntelliJ Platform (com.intellij.util.ui.JBUI): scaled sizes, insets, borders and theme colours.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object JBUI {
  /** The stand-in draws at scale 1. */
  @JvmStatic fun scale(size: Int): Int = size

  @JvmStatic fun emptyInsets(): Insets = Insets(0, 0, 0, 0)

  @JvmStatic fun insets(all: Int): Insets = Insets(all, all, all, all)

  object Borders {
    @JvmStatic fun empty(): Border = EmptyBorder(0, 0, 0, 0)

    @JvmStatic fun empty(all: Int): Border = EmptyBorder(all, all, all, all)

    @JvmStatic fun empty(vertical: Int, horizontal: Int): Border = EmptyBorder(vertical, horizontal, vertical, horizontal)

    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = EmptyBorder(top, left, bottom, right)
  }

  object CurrentTheme {
    object Popup {
      @JvmField val BACKGROUND: Color = Color.WHITE
    }
  }
}
