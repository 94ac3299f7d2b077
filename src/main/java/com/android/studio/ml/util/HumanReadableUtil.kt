package com.android.studio.ml.util

import java.util.Locale

/** Sizes and amounts as people read them. */
object HumanReadableUtil {
  /** [bytes] in the largest unit that keeps the number at least 1: "512 B", "1.5 KB", "5.3 GB". */
  fun getHumanizedSize(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1000 && unit < units.lastIndex) {
      value /= 1000
      unit++
    }
    return if (unit == 0) "$bytes B" else String.format(Locale.ROOT, "%.1f %s", value, units[unit])
  }
}
