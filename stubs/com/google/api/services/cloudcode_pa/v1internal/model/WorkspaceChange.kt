// Stand-in for the cloud code-assist API's WorkspaceChange message: files an answer changes.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class WorkspaceChange {
  var files: List<FileChange>? = null

  @Serializable
  class FileChange {
    var filePath: String = ""
    var newText: String? = null
    var codeBlockIndex: Long? = null
  }
}
