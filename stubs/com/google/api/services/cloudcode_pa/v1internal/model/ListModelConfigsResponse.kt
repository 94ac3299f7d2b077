// Stand-in for the cloud code-assist API's ListModelConfigsResponse message: the models the user may use.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class ListModelConfigsResponse {
  var allowedModelConfigs: List<ModelConfig>? = null

  @Serializable
  class ModelConfig {
    var vertexModelId: String? = null
    var displayName: String? = null
  }
}
