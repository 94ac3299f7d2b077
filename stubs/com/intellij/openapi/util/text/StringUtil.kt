// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.text.StringUtil.
package com.intellij.openapi.util.text

object StringUtil {
  /** The first [maxLength] characters, with "..." appended when cut and [appendEllipsis]. */
  @JvmStatic fun first(text: String, maxLength: Int, appendEllipsis: Boolean): String =
    if (text.length <= maxLength) text else text.substring(0, maxLength) + if (appendEllipsis) "..." else ""

  @JvmStatic fun convertLineSeparators(text: String, newSeparator: String): String = text.replace(Regex("\r\n|\r|\n"), newSeparator)

  @JvmStatic fun containsIgnoreCase(where: String, what: String): Boolean = where.contains(what, ignoreCase = true)
}
