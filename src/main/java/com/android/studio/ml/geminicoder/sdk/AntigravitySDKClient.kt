/*
 * connect must run before agent, which otherwise throws. Every call on the channel goes as
 * plaintext gRPC and carries the server's key in the CSRF header. Agents share one IO scope under
 * a SupervisorJob, so a failed child leaves the others running; close cancels that scope and shuts
 * the channel down.
 */
package com.android.studio.ml.geminicoder.sdk

import com.google.jetski.language_server.LanguageServerServiceGrpc
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.Metadata
import io.grpc.stub.MetadataUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The agent SDK's client: connects to the language server of [environment] (starting it if asked) and makes agents on it. */
class AntigravitySDKClient(private val environment: EnvironmentConfig) : AutoCloseable {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var channel: ManagedChannel? = null

  fun connect() {
    // A creation config is started through the bundled environment, which must be set, and that
    // start yields the connection config used below.
    val server =
      when (val config = environment.languageServer) {
        is LanguageServerConnectionConfig -> config
        is LanguageServerCreationConfig ->
          checkNotNull(environment.studioBundledEnvironment) { "Starting a language server needs the bundled environment" }.start(config)
      }
    val headers = Metadata().apply { put(Metadata.Key.of(CSRF_TOKEN_HEADER, Metadata.ASCII_STRING_MARSHALLER), server.apiKey) }
    channel =
      ManagedChannelBuilder.forTarget(server.localhostAddressOverride ?: server.publicAddress)
        .usePlaintext()
        .intercept(MetadataUtils.newAttachHeadersInterceptor(headers))
        .build()
  }

  fun agent(config: AgentConfig): Agent {
    val channel = checkNotNull(channel) { "Not connected" }
    return Agent(LanguageServerServiceGrpc.newBlockingStub(channel), LanguageServerServiceGrpc.newStub(channel), config, scope)
  }

  override fun close() {
    scope.cancel()
    channel?.shutdown()
    channel = null
  }

  companion object {
    const val CSRF_TOKEN_HEADER = "x-csrf-token"
  }
}
