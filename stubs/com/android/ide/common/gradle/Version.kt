// Stands in for the Android SDK's com.android.ide.common.gradle.Version: a dotted version,
// ordered part by part (numbers numerically, other parts as text, a qualifier below a release).
package com.android.ide.common.gradle

class Version private constructor(private val text: String, private val parts: List<String>) : Comparable<Version> {

  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val a = parts.getOrNull(i)
      val b = other.parts.getOrNull(i)
      if (a == b) continue
      if (a == null) return if (b!!.toIntOrNull() != null) -1 else 1
      if (b == null) return if (a.toIntOrNull() != null) 1 else -1
      val na = a.toIntOrNull()
      val nb = b.toIntOrNull()
      val c = when {
        na != null && nb != null -> na.compareTo(nb)
        na != null -> 1
        nb != null -> -1
        else -> a.compareTo(b)
      }
      if (c != 0) return c
    }
    return 0
  }

  override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

  override fun hashCode(): Int = parts.dropLastWhile { it == "0" }.hashCode()

  override fun toString(): String = text

  companion object {
    @JvmStatic
    fun parse(text: String): Version = Version(text, text.split('.', '-', '_').filter { it.isNotEmpty() })
  }
}
