// Stand-in for the cloud code-assist API's GoogleCloudAiplatformMasterSchema message: the OpenAPI
// schema of a function's parameters.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class GoogleCloudAiplatformMasterSchema {
  var type: String? = null
  var format: String? = null
  var description: String? = null
  var enum: List<String>? = null
  var properties: MutableMap<String, GoogleCloudAiplatformMasterSchema> = LinkedHashMap()
  var required: MutableList<String> = ArrayList()
}
