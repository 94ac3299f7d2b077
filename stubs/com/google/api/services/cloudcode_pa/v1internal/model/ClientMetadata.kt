// Stand-in for the cloud code-assist API's ClientMetadata message: which IDE and plug-in sends a request.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class ClientMetadata {
  var ideType: String? = null
  var ideVersion: String? = null
  var pluginType: String? = null
  var pluginVersion: String? = null
  var platform: String? = null
}
