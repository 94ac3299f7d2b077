// Stand-in for the language server protocol's com.exafunction.codeium.jetskicortex.CascadeState
// message: a conversation's state (its trajectory and run status), with its builder and JSON form.
package com.exafunction.codeium.jetskicortex

import antigravity.localharness.HarnessBuilder
import antigravity.localharness.HarnessMessage
import com.exafunction.codeium.cortex.CascadeRunStatus
import com.google.geminicoder.Trajectory
import kotlinx.serialization.Serializable

@Serializable
data class CascadeState(
  val trajectory: Trajectory = Trajectory(),
  val status: CascadeRunStatus = CascadeRunStatus.CASCADE_RUN_STATUS_UNSPECIFIED,
) : HarnessMessage<CascadeState>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<CascadeState>(CascadeState())

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
