// Stand-in for the cloud code-assist API's LoadCodeAssistResponse message: the user's tiers and project.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class LoadCodeAssistResponse {
  var currentTier: GeminiTier? = null
  var paidTier: GeminiTier? = null
  var allowedTiers: List<GeminiTier>? = null
  var ineligibleTiers: List<IneligibleTier>? = null
  var cloudaicompanionProject: String? = null
  var projectValidationError: ProjectValidationError? = null

  @Serializable
  class ProjectValidationError {
    var message: String? = null
  }

  fun toPrettyString(): String = codeAssistJson.encodeToString(serializer(), this)
}
