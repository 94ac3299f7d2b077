// Stand-in for the language server protocol's com.exafunction.codeium.cortex.CascadeUserInteraction
// message: the user's answer to a waiting step (which trajectory and step, and the answer: for a
// file permission, allowed or not), with its builder and JSON form.
package com.exafunction.codeium.cortex

import antigravity.localharness.HarnessBuilder
import antigravity.localharness.HarnessMessage
import kotlinx.serialization.Serializable

@Serializable
data class CascadeUserInteraction(
  val trajectoryId: String = "",
  val stepIndex: Int = 0,
  val filePermission: FilePermission? = null,
) : HarnessMessage<CascadeUserInteraction>() {
  override val serializer get() = serializer()

  @Serializable
  data class FilePermission(val allow: Boolean = false)

  fun toBuilder(): Builder = Builder().also { it.message = this }

  class Builder : HarnessBuilder<CascadeUserInteraction>(CascadeUserInteraction()) {
    fun setTrajectoryId(value: String) = apply { message = message.copy(trajectoryId = value) }
    fun setStepIndex(value: Int) = apply { message = message.copy(stepIndex = value) }
    fun setFilePermission(value: FilePermission) = apply { message = message.copy(filePermission = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
