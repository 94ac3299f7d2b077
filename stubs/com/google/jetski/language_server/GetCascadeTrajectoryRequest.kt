// Stand-in for the language server protocol's com.google.jetski.language_server.GetCascadeTrajectoryRequest
// message (a conversation's trajectory, by id) and its response, with builder and JSON form.
package com.google.jetski.language_server

import antigravity.localharness.HarnessBuilder
import antigravity.localharness.HarnessMessage
import com.google.geminicoder.Trajectory
import kotlinx.serialization.Serializable

@Serializable
data class GetCascadeTrajectoryRequest(val cascadeId: String = "") : HarnessMessage<GetCascadeTrajectoryRequest>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<GetCascadeTrajectoryRequest>(GetCascadeTrajectoryRequest()) {
    fun setCascadeId(value: String) = apply { message = message.copy(cascadeId = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}

@Serializable
data class GetCascadeTrajectoryResponse(val trajectory: Trajectory = Trajectory()) : HarnessMessage<GetCascadeTrajectoryResponse>() {
  override val serializer get() = serializer()
}
