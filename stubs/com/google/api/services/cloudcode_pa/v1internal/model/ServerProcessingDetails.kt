// Stand-in for the cloud code-assist API's ServerProcessingDetails message: how the server handled a request.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class ServerProcessingDetails {
  /** The retrieval (RAG) status. */
  var r: String? = null
  /** The trace id. */
  var tid: String? = null
  /** The model that answered. */
  var modelConfig: ModelConfig? = null

  @Serializable
  class ModelConfig {
    var id: String? = null
    var displayName: String? = null
  }
}
