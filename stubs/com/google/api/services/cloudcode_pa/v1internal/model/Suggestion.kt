// Stand-in for the cloud code-assist API's Suggestion message: generated code with its citations (the generated
// class's chained setters).
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Suggestion {
  /**
   * Unset content reads as empty here, unlike the generated client model, whose getter gives null.
   */
  @SerialName("content") private var contentValue: String = ""
  @SerialName("citations") private var citationsValue: List<Citation>? = null
  @SerialName("promptCitations") private var promptCitationsValue: List<PromptCitation>? = null
  @SerialName("telemetry") private var telemetryValue: SuggestionTelemetry? = null

  val content: String get() = contentValue
  val citations: List<Citation>? get() = citationsValue
  val promptCitations: List<PromptCitation>? get() = promptCitationsValue
  val telemetry: SuggestionTelemetry? get() = telemetryValue

  fun setContent(value: String): Suggestion = apply { contentValue = value }

  fun setCitations(value: List<Citation>?): Suggestion = apply { citationsValue = value }

  fun setPromptCitations(value: List<PromptCitation>?): Suggestion = apply { promptCitationsValue = value }

  fun setTelemetry(value: SuggestionTelemetry?): Suggestion = apply { telemetryValue = value }
}
