// Stand-in for the IntelliJ Platform's com.intellij.ui.AnimatedIcon: the busy spinner, drawn as a still ring.
package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

open class AnimatedIcon(private val size: Int) : Icon {
  override fun getIconWidth() = size

  override fun getIconHeight() = size

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.create() as Graphics2D
    g2.color = Color(0x808080)
    g2.stroke = BasicStroke(2f)
    // Paints the same fixed grey 270-degree arc on every call. Unlike the platform's AnimatedIcon,
    // it never advances frames or repaints on a timer.
    g2.drawArc(x + 2, y + 2, size - 4, size - 4, 0, 270)
    g2.dispose()
  }

  class Default : AnimatedIcon(16) {
    companion object {
      @JvmField val INSTANCE = Default()
    }
  }

  class Big : AnimatedIcon(32)
}
