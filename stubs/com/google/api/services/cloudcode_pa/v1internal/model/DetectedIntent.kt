// Stand-in for the cloud code-assist API's DetectedIntent message: what the server took the user's prompt to ask.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class DetectedIntent {
  var label: String? = null
}
