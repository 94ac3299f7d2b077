package com.android.studio.ml.geminicoder.sdk.internal

import com.exafunction.reactivecomponent.StreamReactiveUpdatesRequest
import com.exafunction.reactivecomponent.StreamReactiveUpdatesResponse
import com.google.protobuf.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A state the language server keeps, followed as it changes: the stream for [id] sends the fields
 * each update changed; they are merged into the state so far, which is then emitted whole.
 */
class ReactiveStateClient<T : Message>(
  type: Class<T>,
  streamUpdates: (StreamReactiveUpdatesRequest) -> Flow<StreamReactiveUpdatesResponse>,
  id: String,
) : Flow<T> by followState(type, streamUpdates, id)

private fun <T : Message> followState(
  type: Class<T>,
  streamUpdates: (StreamReactiveUpdatesRequest) -> Flow<StreamReactiveUpdatesResponse>,
  id: String,
): Flow<T> = flow {
  val state = type.getMethod("newBuilder").invoke(null) as Message.Builder
  streamUpdates(StreamReactiveUpdatesRequest.newBuilder().setId(id).build()).collect { update ->
    state.mergeJson(update.diff)
    emit(type.cast(state.build()))
  }
}
