// Stand-in for the cloud code-assist API's ListModelConfigsRequest message.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class ListModelConfigsRequest {
  var project: String? = null
}
