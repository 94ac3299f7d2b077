// Stand-in for the language server protocol's com.exafunction.codeium.cortex.FilePermissionInteractionSpec
// message: a step's request to reach a file outside the workspace, with its JSON form.
package com.exafunction.codeium.cortex

import antigravity.localharness.HarnessMessage
import kotlinx.serialization.Serializable

@Serializable
data class FilePermissionInteractionSpec(val absolutePath: String = "") : HarnessMessage<FilePermissionInteractionSpec>() {
  override val serializer get() = serializer()
}
