// Stand-in for the IntelliJ Platform's com.intellij.util.ExceptionUtil.
package com.intellij.util

object ExceptionUtil {
  /** The message of [t] (or of its first cause with one), else [defaultMessage]. */
  @JvmStatic
  fun getNonEmptyMessage(t: Throwable, defaultMessage: String): String =
    generateSequence(t) { it.cause }.firstNotNullOfOrNull { it.message?.takeIf(String::isNotBlank) } ?: defaultMessage
}
