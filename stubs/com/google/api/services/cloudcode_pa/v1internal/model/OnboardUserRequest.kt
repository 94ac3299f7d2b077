// Stand-in for the cloud code-assist API's OnboardUserRequest message (the generated class's setters).
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tier id, project and metadata, set through chained setters, printed as JSON.
 */
@Serializable
class OnboardUserRequest {
  @SerialName("tierId") private var tierIdValue: String? = null
  @SerialName("cloudaicompanionProject") private var projectValue: String? = null
  var metadata: ClientMetadata? = null

  fun setTierId(value: String?): OnboardUserRequest = apply { tierIdValue = value }

  fun getTierId(): String? = tierIdValue

  fun setCloudaicompanionProject(value: String?): OnboardUserRequest = apply { projectValue = value }

  fun getCloudaicompanionProject(): String? = projectValue

  fun toPrettyString(): String = codeAssistJson.encodeToString(serializer(), this)
}
