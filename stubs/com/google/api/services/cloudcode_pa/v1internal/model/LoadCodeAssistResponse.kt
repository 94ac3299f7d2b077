// Stand-in for the cloud code-assist API's LoadCodeAssistResponse message: the user's tiers and project.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class LoadCodeAssistResponse {
  val currentTier: GeminiTier? = null
  val paidTier: GeminiTier? = null
  val allowedTiers: List<GeminiTier>? = null
  val ineligibleTiers: List<IneligibleTier>? = null
  val cloudaicompanionProject: String? = null
  val projectValidationError: ProjectValidationError? = null

  @Serializable
  class ProjectValidationError {
    val message: String? = null
  }

  fun toPrettyString(): String = codeAssistJson.encodeToString(serializer(), this)
}
