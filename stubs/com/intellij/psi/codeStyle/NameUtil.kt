// Stand-in for the IntelliJ Platform's com.intellij.psi.codeStyle.NameUtil matchers: `*` matches
// any text.
package com.intellij.psi.codeStyle

import com.intellij.util.text.matching.MatchingMode

object NameUtil {
  class Matcher(private val regex: Regex) {
    fun matches(name: String): Boolean = regex.matches(name)
  }

  @JvmStatic
  fun buildMatcher(pattern: String, mode: MatchingMode): Matcher {
    // The whole name must match, and only `*` is a wildcard, while the platform's matcher also
    // accepts prefixes and camel-hump abbreviations.
    val body = pattern.split('*').joinToString(".*") { Regex.escape(it) }
    val options = if (mode == MatchingMode.MATCH_CASE) emptySet() else setOf(RegexOption.IGNORE_CASE)
    return Matcher(Regex(body, options + RegexOption.DOT_MATCHES_ALL))
  }
}
