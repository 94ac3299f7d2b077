// Stand-in for the language server protocol's com.google.geminicoder.Trajectory message: a
// conversation's steps in order, with its JSON form.
package com.google.geminicoder

import antigravity.localharness.HarnessMessage
import kotlinx.serialization.Serializable

@Serializable
data class Trajectory(val trajectoryId: String = "", val steps: List<Step> = emptyList()) : HarnessMessage<Trajectory>() {
  override val serializer get() = serializer()

  val stepsList: List<Step>
    get() = steps
}
