// Stands in for the Android plug-in's com.android.tools.adtui.ImageUtils: image helpers for
// rendered previews (pixel diff, elliptical clip).
package com.android.tools.adtui

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage

object ImageUtils {
  /**
   * An image as large as both inputs: pixels equal in both are drawn faded from [first], differing
   * pixels (or pixels only one image has) are drawn red.
   */
  @JvmStatic
  fun createDiffImage(first: BufferedImage, second: BufferedImage): BufferedImage {
    val width = maxOf(first.width, second.width)
    val height = maxOf(first.height, second.height)
    val diff = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val red = Color.RED.rgb
    for (y in 0 until height) {
      for (x in 0 until width) {
        val inFirst = x < first.width && y < first.height
        val inSecond = x < second.width && y < second.height
        val a = if (inFirst) first.getRGB(x, y) else null
        val b = if (inSecond) second.getRGB(x, y) else null
        diff.setRGB(x, y, if (a != null && a == b) (a and 0x00FFFFFF) or 0x40000000 else red)
      }
    }
    return diff
  }

  /** [image] with everything outside the ellipse inscribed in it made transparent. */
  @JvmStatic
  fun ellipticalClip(image: BufferedImage, background: Any?): BufferedImage {
    val result = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
    val g = result.createGraphics()
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      (background as? Color)?.let {
        g.color = it
        g.fillRect(0, 0, image.width, image.height)
      }
      g.clip = Ellipse2D.Double(0.0, 0.0, image.width.toDouble(), image.height.toDouble())
      g.composite = AlphaComposite.SrcOver
      g.drawImage(image, 0, 0, null)
    } finally {
      g.dispose()
    }
    return result
  }
}
