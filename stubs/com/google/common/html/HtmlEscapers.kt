// Stand-in for Guava's com.google.common.html.HtmlEscapers: escapes text for HTML.
package com.google.common.html

object HtmlEscapers {
  /**
   * Guava's htmlEscaper returns the abstract class com.google.common.escape.Escaper, not this
   * nested interface.
   */
  fun interface Escaper {
    fun escape(text: String): String
  }

  private val html = Escaper { text ->
    buildString {
      text.forEach { c ->
        when (c) {
          '&' -> append("&amp;")
          '<' -> append("&lt;")
          '>' -> append("&gt;")
          '"' -> append("&quot;")
          '\'' -> append("&#39;")
          else -> append(c)
        }
      }
    }
  }

  @JvmStatic fun htmlEscaper(): Escaper = html
}
