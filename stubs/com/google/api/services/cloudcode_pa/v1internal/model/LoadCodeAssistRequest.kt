// Stand-in for the cloud code-assist API's LoadCodeAssistRequest message.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class LoadCodeAssistRequest {
  var metadata: ClientMetadata? = null
  var cloudaicompanionProject: String? = null

  fun toPrettyString(): String = codeAssistJson.encodeToString(serializer(), this)
}
