// Stand-in for the IntelliJ Platform's com.intellij.util.execution.ParametersListUtil: splits a command line into
// parameters, keeping quoted ones whole.
package com.intellij.util.execution

object ParametersListUtil {
  /** The parameters of [parameterString]: split at whitespace outside double quotes, quotes removed, `\"` kept as `"`. */
  @JvmStatic fun parse(parameterString: String): List<String> {
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var inQuotes = false
    var hasToken = false
    var i = 0
    while (i < parameterString.length) {
      val c = parameterString[i]
      when {
        c == '\\' && i + 1 < parameterString.length && parameterString[i + 1] == '"' -> {
          current.append('"')
          hasToken = true
          i++
        }
        c == '"' -> {
          inQuotes = !inQuotes
          hasToken = true
        }
        c.isWhitespace() && !inQuotes -> {
          if (hasToken) result += current.toString()
          current.clear()
          hasToken = false
        }
        else -> {
          current.append(c)
          hasToken = true
        }
      }
      i++
    }
    if (hasToken) result += current.toString()
    return result
  }
}
