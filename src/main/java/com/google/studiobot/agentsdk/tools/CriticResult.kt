package com.google.studiobot.agentsdk.tools

import kotlinx.serialization.Serializable

/** One problem the critic found in a file. */
@Serializable
data class CriticIssue(val severity: String, val line: Int, val message: String)

/** What the critic found after an edit: problems introduced, fixed and still present. */
@Serializable
data class CriticResult(
  val introduced: List<CriticIssue> = emptyList(),
  val fixed: List<CriticIssue> = emptyList(),
  val stillPresent: List<CriticIssue> = emptyList(),
  val summaryText: String? = null,
)
