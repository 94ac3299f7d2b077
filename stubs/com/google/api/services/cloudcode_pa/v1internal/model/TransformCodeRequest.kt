// Stand-in for the cloud code-assist API's TransformCodeRequest message: the user's prompt (or a command) to
// change the current file's selected segment, with the IDE's context.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class TransformCodeRequest {
  var project: String? = null
  var requestId: String? = null
  var userPrompt: String? = null
  /** The transform command ("NO_COMMAND" for a plain prompt). */
  var command: String? = null
  var ideContext: IDEContext? = null
  var enablePromptEnhancement: Boolean? = null
}
