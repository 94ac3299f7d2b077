// Stand-in for the cloud code-assist API's RetrieveUserQuotaRequest message.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class RetrieveUserQuotaRequest {
  var project: String? = null
}
