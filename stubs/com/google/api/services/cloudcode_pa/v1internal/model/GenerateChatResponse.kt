// Stand-in for the cloud code-assist API's GenerateChatResponse message: one piece of a chat answer.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class GenerateChatResponse {
  var markdown: String? = null
  /** "SUMMARY" for a summary of the model's thinking. */
  var textType: String? = null
  var citations: List<Citation>? = null
  var promptCitations: List<PromptCitation>? = null
  var workspaceChange: WorkspaceChange? = null
  var fileUsage: FileUsage? = null
  var functionCalls: List<GoogleCloudAiplatformMasterFunctionCall> = emptyList()
  var processingDetails: ServerProcessingDetails? = null
  var detectedIntent: DetectedIntent? = null

  @Serializable
  class FileUsage {
    var includedFiles: List<String>? = null
    var partiallyIncludedFiles: List<String>? = null
  }
}
