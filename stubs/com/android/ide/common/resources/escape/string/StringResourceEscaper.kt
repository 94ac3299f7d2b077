// Stands in for the Android SDK's StringResourceEscaper: escapes a plain string for use as the
// text of a <string> resource (backslash, quotes, newlines, tabs, a leading '@' or '?').
package com.android.ide.common.resources.escape.string

object StringResourceEscaper {
  @JvmStatic
  fun escape(text: String, escapeMarkup: Boolean): String {
    val sb = StringBuilder()
    text.forEachIndexed { i, c ->
      when {
        c == '\\' -> sb.append("\\\\")
        c == '"' -> sb.append("\\\"")
        c == '\'' -> sb.append("\\'")
        c == '\n' -> sb.append("\\n")
        c == '\t' -> sb.append("\\t")
        i == 0 && (c == '@' || c == '?') -> sb.append('\\').append(c)
        escapeMarkup && c == '<' -> sb.append("&lt;")
        escapeMarkup && c == '&' -> sb.append("&amp;")
        else -> sb.append(c)
      }
    }
    return sb.toString()
  }
}
