// Stand-in for the language server protocol's com.exafunction.codeium.cortex.RequestedInteraction
// message: what a waiting step asks the user (one of its interactions), with its builder and JSON form.
package com.exafunction.codeium.cortex

import antigravity.localharness.HarnessBuilder
import antigravity.localharness.HarnessMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestedInteraction(@SerialName("filePermission") private val filePermissionValue: FilePermissionInteractionSpec? = null) : HarnessMessage<RequestedInteraction>() {
  override val serializer get() = serializer()

  enum class InteractionCase {
    FILE_PERMISSION,
    INTERACTION_NOT_SET,
  }

  val interactionCase: InteractionCase
    get() = if (filePermissionValue != null) InteractionCase.FILE_PERMISSION else InteractionCase.INTERACTION_NOT_SET

  val filePermission: FilePermissionInteractionSpec
    get() = filePermissionValue ?: FilePermissionInteractionSpec()

  class Builder : HarnessBuilder<RequestedInteraction>(RequestedInteraction()) {
    fun setFilePermission(value: FilePermissionInteractionSpec) = apply { message = RequestedInteraction(value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
