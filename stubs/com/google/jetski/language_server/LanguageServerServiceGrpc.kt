// Stand-in for the language server's gRPC service classes (com.google.jetski.language_server.
// LanguageServerServiceGrpc): the blocking stub (unary calls) and the async stub (the reactive-state
// stream), over the stand-in channel, which carries each call's JSON form over HTTP.
package com.google.jetski.language_server

import antigravity.localharness.harnessJson
import com.exafunction.reactivecomponent.StreamReactiveUpdatesRequest
import com.exafunction.reactivecomponent.StreamReactiveUpdatesResponse
import io.grpc.ManagedChannel
import io.grpc.stub.StreamObserver

/**
 * Sends each call as its service and method name; unlike generated gRPC stubs, the blocking calls
 * that send a message, answer an interaction and cancel a run return nothing instead of their
 * response messages.
 */
object LanguageServerServiceGrpc {
  const val SERVICE_NAME = "jetski.language_server.LanguageServerService"

  @JvmStatic fun newBlockingStub(channel: ManagedChannel) = LanguageServerServiceBlockingStub(channel)

  @JvmStatic fun newStub(channel: ManagedChannel) = LanguageServerServiceStub(channel)

  class LanguageServerServiceBlockingStub internal constructor(private val channel: ManagedChannel) {
    fun sendUserCascadeMessage(request: SendUserCascadeMessageRequest) {
      channel.unaryCall("$SERVICE_NAME/SendUserCascadeMessage", request)
    }

    fun getCascadeTrajectory(request: GetCascadeTrajectoryRequest): GetCascadeTrajectoryResponse =
      harnessJson.decodeFromJsonElement(GetCascadeTrajectoryResponse.serializer(), channel.unaryCall("$SERVICE_NAME/GetCascadeTrajectory", request))

    fun handleCascadeUserInteraction(request: HandleCascadeUserInteractionRequest) {
      channel.unaryCall("$SERVICE_NAME/HandleCascadeUserInteraction", request)
    }

    fun cancelCascadeInvocation(request: CancelCascadeInvocationRequest) {
      channel.unaryCall("$SERVICE_NAME/CancelCascadeInvocation", request)
    }
  }

  class LanguageServerServiceStub internal constructor(private val channel: ManagedChannel) {
    fun streamReactiveUpdates(request: StreamReactiveUpdatesRequest, responseObserver: StreamObserver<StreamReactiveUpdatesResponse>) =
      channel.serverStreamingCall(
        "$SERVICE_NAME/StreamReactiveUpdates",
        request,
        { responseObserver.onNext(harnessJson.decodeFromJsonElement(StreamReactiveUpdatesResponse.serializer(), it)) },
        { failure -> if (failure == null) responseObserver.onCompleted() else responseObserver.onError(failure) },
      )
  }
}
