// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.IconLoader: icons from resources and their
// greyed-out forms.
package com.intellij.openapi.util

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.UIManager

object IconLoader {
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): Icon =
    aClass.getResource(path.let { if (it.startsWith("/")) it else "/$it" })?.let { ImageIcon(it, path) } ?: ImageIcon()

  /** The icon drawn greyed out, as Swing draws disabled icons. */
  @JvmStatic
  fun getDisabledIcon(icon: Icon): Icon {
    val image = BufferedImage(maxOf(icon.iconWidth, 1), maxOf(icon.iconHeight, 1), BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().also { icon.paintIcon(null, it, 0, 0) }.dispose()
    return UIManager.getLookAndFeel().getDisabledIcon(null, ImageIcon(image)) ?: icon
  }
}
