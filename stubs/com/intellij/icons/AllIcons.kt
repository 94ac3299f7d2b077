// Stand-in for the IntelliJ Platform's com.intellij.icons.AllIcons: placeholder icons, each a solid shape of
// its own colour.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.RenderingHints
import javax.swing.Icon

/** A 16x16 placeholder: a filled circle of one colour. */
class PlaceholderIcon(private val color: Color) : Icon {
  override fun getIconWidth() = 16

  override fun getIconHeight() = 16

  /**
   * Paints a 12-pixel filled circle inset by 2 pixels within the 16x16 box, so every icon here is
   * a coloured dot, whereas the platform's AllIcons icons are images loaded from resources.
   */
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.create() as java.awt.Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.color = color
    g2.fillOval(x + 2, y + 2, 12, 12)
    g2.dispose()
  }
}

object AllIcons {
  object Actions {
    @JvmField val Rollback: Icon = PlaceholderIcon(Color(0x8E44AD))
    @JvmField val RunToCursor: Icon = PlaceholderIcon(Color(0x16A085))
    @JvmField val PreviousOccurence: Icon = PlaceholderIcon(Color(0x2980B9))
    @JvmField val NextOccurence: Icon = PlaceholderIcon(Color(0x3498DB))
    @JvmField val OpenNewTab: Icon = PlaceholderIcon(Color(0x27AE60))
    @JvmField val Execute: Icon = PlaceholderIcon(Color(0x2ECC71))
    @JvmField val Cancel: Icon = PlaceholderIcon(Color(0xC0392B))
    @JvmField val Download: Icon = PlaceholderIcon(Color(0x0277BD))
  }

  object General {
    @JvmField val GreenCheckmark: Icon = PlaceholderIcon(Color(0x4CAF50))
    @JvmField val Web: Icon = PlaceholderIcon(Color(0x1E88E5))
    @JvmField val Warning: Icon = PlaceholderIcon(Color(0xF39C12))
    @JvmField val QuestionDialog: Icon = PlaceholderIcon(Color(0x5DADE2))
    @JvmField val ProjectConfigurable: Icon = PlaceholderIcon(Color(0x7F8C8D))
    @JvmField val Information: Icon = PlaceholderIcon(Color(0x3F51B5))
    @JvmField val Error: Icon = PlaceholderIcon(Color(0xE53935))
    @JvmField val ArrowRight: Icon = PlaceholderIcon(Color(0x95A5A6))
    @JvmField val ArrowLeft: Icon = PlaceholderIcon(Color(0xBDC3C7))
  }

  object Webreferences {
    @JvmField val Server: Icon = PlaceholderIcon(Color(0x6D4C41))
  }

  object Scope {
    @JvmField val Scratches: Icon = PlaceholderIcon(Color(0xD35400))
  }

  object Nodes {
    @JvmField val PpWeb: Icon = PlaceholderIcon(Color(0x00838F))
    @JvmField val Folder: Icon = PlaceholderIcon(Color(0xF1C40F))
  }

  object FileTypes {
    @JvmField val Text: Icon = PlaceholderIcon(Color(0x90A4AE))
  }
}
