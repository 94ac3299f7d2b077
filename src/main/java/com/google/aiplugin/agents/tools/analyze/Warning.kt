package com.google.aiplugin.agents.tools.analyze

import com.google.studiobot.agentsdk.tools.CriticIssue

/** A problem reported by the code analysis: its severity, 1-based line, text and the line's source. */
data class Warning(val severity: Severity, val line: Int, val message: String, val source: String = "") {
  enum class Severity { ERROR, WARNING, WEAK_WARNING }

  fun toCriticIssue(): CriticIssue = CriticIssue(severity.name, line, message)
}
