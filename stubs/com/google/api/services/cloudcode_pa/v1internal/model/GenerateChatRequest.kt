// Stand-in for the cloud code-assist API's GenerateChatRequest message: a chat turn with the functions the model
// may call and the IDE's context.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class GenerateChatRequest {
  var project: String? = null
  var functionDeclarations: List<GoogleCloudAiplatformMasterFunctionDeclaration> = emptyList()
  var ideContext: IDEContext? = null
}
