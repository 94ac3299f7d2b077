// Stand-in for the code-assist server protocol's com.google.gca.aicode.GenerateContentRequest message and its builder `generateContentRequest { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
class GenerateContentRequest {
  var aicode: AiCodeConfig? = null
  /** The model to use when the server works as a proxy for one. */
  var model: String = ""
  var systemInstruction: Content? = null
  val contents: MutableList<Content> = mutableListOf()
  val tools: MutableList<Tool> = mutableListOf()
  var toolConfig: ToolConfig? = null
  var generationConfig: GenerationConfig? = null
  var sessionId: String = ""
  val labels: MutableMap<String, String> = linkedMapOf()
}

fun generateContentRequest(block: GenerateContentRequest.() -> Unit): GenerateContentRequest = GenerateContentRequest().apply(block)
