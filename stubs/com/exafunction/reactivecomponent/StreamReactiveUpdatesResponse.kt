// Stand-in for the reactive-state protocol's com.exafunction.reactivecomponent.StreamReactiveUpdatesResponse
// message: one update of a state, as the top-level fields that changed (in the state's JSON form)
// since the previous update (the first update carries them all).
package com.exafunction.reactivecomponent

import antigravity.localharness.HarnessMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class StreamReactiveUpdatesResponse(val version: Long = 0, val diff: JsonObject = JsonObject(emptyMap())) : HarnessMessage<StreamReactiveUpdatesResponse>() {
  override val serializer get() = serializer()
}
