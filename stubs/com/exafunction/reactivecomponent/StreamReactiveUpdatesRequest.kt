// Stand-in for the reactive-state protocol's com.exafunction.reactivecomponent.StreamReactiveUpdatesRequest
// message: asks for the updates of one state (by id), with its builder and JSON form.
package com.exafunction.reactivecomponent

import antigravity.localharness.HarnessBuilder
import antigravity.localharness.HarnessMessage
import kotlinx.serialization.Serializable

@Serializable
data class StreamReactiveUpdatesRequest(val id: String = "") : HarnessMessage<StreamReactiveUpdatesRequest>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<StreamReactiveUpdatesRequest>(StreamReactiveUpdatesRequest()) {
    fun setId(value: String) = apply { message = message.copy(id = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
