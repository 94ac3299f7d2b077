// Stand-in for the IntelliJ Platform's com.intellij.util.text.matching.MatchingMode.
package com.intellij.util.text.matching

enum class MatchingMode { IGNORE_CASE, MATCH_CASE, FIRST_LETTER }
