// Stand-in for the cloud code-assist API's TransformCodeResponse message: the changes to the workspace's files.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class TransformCodeResponse {
  var workspaceChanges: List<WorkspaceChange>? = null
  var processingDetails: ServerProcessingDetails? = null
  var detectedIntent: DetectedIntent? = null
}
