// Stand-in for the cloud code-assist API's WorkspaceChange message: files an answer changes.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class WorkspaceChange {
  var files: List<FileChange>? = null

  @Serializable
  class FileChange(
    /** The file's whole new text (none when the server sent no text). */
    val newText: String? = null,
  ) {
    var filePath: String = ""
    var codeBlockIndex: Long? = null
    var citations: List<Citation>? = null
    var promptCitations: List<PromptCitation>? = null
    var telemetry: SuggestionTelemetry? = null
  }
}
