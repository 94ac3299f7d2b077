// Stand-in for the cloud code-assist API's onboardUser answer (the finished operation's response).
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class OnboardUserResponse {
  var cloudaicompanionProject: Project? = null
  var status: OnboardStatus? = null

  @Serializable
  class Project {
    var id: String? = null
    var name: String? = null
  }

  @Serializable
  class OnboardStatus {
    var displayMessage: String? = null
  }

  fun toPrettyString(): String = codeAssistJson.encodeToString(serializer(), this)
}
