// Stand-in for the cloud code-assist API's PromptCitation message: a file of the prompt that a range of the
// answer comes from.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class PromptCitation {
  var startIndex: Int = 0
  var endIndex: Int = 0
  var filepath: String? = null
  var repositoryUri: String? = null
}
