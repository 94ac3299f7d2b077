// Stand-in for the cloud code-assist API's Citation message: a source a range of generated text recites.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class Citation {
  var startIndex: Int = 0
  var endIndex: Int = 0
  var uri: String? = null
  var license: String? = null
}
