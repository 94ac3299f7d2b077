// Stand-in for the cloud code-assist API's RetrieveUserQuotaResponse message: the user's quota per model.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class RetrieveUserQuotaResponse {
  var buckets: List<BucketInfo>? = null

  @Serializable
  class BucketInfo {
    var modelId: String = ""
    var tokenType: String? = null
    var remainingAmount: String? = null
    var remainingFraction: Float? = null
    var resetTime: String? = null
  }
}
