// Stands in for the Android SDK's com.android.ide.common.gradle.RichVersion: a version request
// such as "1.2.3" or "1.+"; its lower bound is the version before any '+'.
package com.android.ide.common.gradle

class RichVersion private constructor(private val text: String) {
  val lowerBound: Version = Version.parse(text.substringBefore('+').trimEnd('.'))

  override fun equals(other: Any?): Boolean = other is RichVersion && other.text == text

  override fun hashCode(): Int = text.hashCode()

  override fun toString(): String = text

  companion object {
    @JvmStatic fun parse(text: String): RichVersion = RichVersion(text)
  }
}
