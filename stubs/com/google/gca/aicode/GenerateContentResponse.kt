// Stand-in for the code-assist server protocol's com.google.gca.aicode.GenerateContentResponse message: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

/** One streamed piece of an answer. */
@Serializable
class GenerateContentResponse {
  val candidates: MutableList<Candidate> = mutableListOf()
  var usageMetadata: UsageMetadata? = null
  var responseId: String = ""

  @Serializable
  class Candidate {
    var content: Content = Content()
    var finishReason: String? = null
  }

  @Serializable
  class UsageMetadata {
    var promptTokenCount: Long = 0
    var candidatesTokenCount: Long = 0
    var totalTokenCount: Long = 0
  }
}
