// Stand-in for the cloud code-assist API's PromptCitation message: a file of the prompt that a range of the
// answer comes from.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class PromptCitation {
  var startIndex: Int? = null
  var endIndex: Int? = null
  var filePath: String? = null
}
