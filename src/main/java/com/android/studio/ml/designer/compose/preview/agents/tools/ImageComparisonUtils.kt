package com.android.studio.ml.designer.compose.preview.agents.tools

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.log10
import kotlin.math.max

/** Pixel comparison of two screenshots. */
object ImageComparisonUtils {
  data class ComparisonResult(
    val dimensionsMatch: Boolean,
    val similarityPercentage: Double,
    val psnr: Double,
    val mismatchedPixels: Long,
  )

  /**
   * Compares [before] and [after] pixel by pixel and writes [diffFile]: the after image faded, with
   * the differing pixels in red. Images of different sizes are compared over the area both cover;
   * the rest counts as mismatched.
   */
  fun compareRaw(before: BufferedImage, after: BufferedImage, diffFile: File): ComparisonResult {
    val width = max(before.width, after.width)
    val height = max(before.height, after.height)
    val total = width.toLong() * height
    val diff = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    var mismatched = 0L
    var squaredError = 0.0
    for (y in 0 until height) {
      for (x in 0 until width) {
        val inBoth = x < before.width && y < before.height && x < after.width && y < after.height
        if (!inBoth) {
          mismatched++
          squaredError += 3 * 255.0 * 255.0
          diff.setRGB(x, y, 0xFFFF0000.toInt())
          continue
        }
        val a = before.getRGB(x, y)
        val b = after.getRGB(x, y)
        if (a == b) {
          // The unchanged pixel, faded toward white.
          val r = 255 - ((255 - (b shr 16 and 0xFF)) / 4)
          val g = 255 - ((255 - (b shr 8 and 0xFF)) / 4)
          val bl = 255 - ((255 - (b and 0xFF)) / 4)
          diff.setRGB(x, y, (0xFF shl 24) or (r shl 16) or (g shl 8) or bl)
        } else {
          mismatched++
          for (shift in intArrayOf(16, 8, 0)) {
            val d = ((a shr shift) and 0xFF) - ((b shr shift) and 0xFF)
            squaredError += d.toDouble() * d
          }
          diff.setRGB(x, y, 0xFFFF0000.toInt())
        }
      }
    }
    val mse = if (total == 0L) 0.0 else squaredError / (total * 3)
    val psnr = if (mse == 0.0) Double.POSITIVE_INFINITY else 10 * log10(255.0 * 255.0 / mse)
    val similarity = if (total == 0L) 100.0 else (total - mismatched) * 100.0 / total
    diffFile.parentFile?.mkdirs()
    ImageIO.write(diff, "png", diffFile)
    return ComparisonResult(before.width == after.width && before.height == after.height, similarity, psnr, mismatched)
  }

  /** The MIME type of an image file, by its extension. */
  fun getMimeType(file: File): String =
    when (file.extension.lowercase()) {
      "jpg", "jpeg" -> "image/jpeg"
      "webp" -> "image/webp"
      "gif" -> "image/gif"
      else -> "image/png"
    }
}
