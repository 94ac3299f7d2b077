package com.android.studio.ml.geminicoder.sdk

import com.exafunction.codeium.cortex.CascadeConfig
import com.exafunction.codeium.cortex.CascadeUserInteraction
import com.exafunction.codeium.cortex.RequestedInteraction
import com.google.geminicoder.Step
import com.google.jetski.language_server.LanguageServerServiceGrpc
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/** An agent of the language server: each [conversation] is a new one, run with the agent's model. */
class Agent internal constructor(
  private val stub: LanguageServerServiceGrpc.LanguageServerServiceBlockingStub,
  private val stubAsync: LanguageServerServiceGrpc.LanguageServerServiceStub,
  config: AgentConfig,
  private val scope: CoroutineScope,
) {
  private val cascadeConfig = CascadeConfig.newBuilder().apply { plannerConfigBuilder.requestedModelBuilder.setModel(config.model) }.build()

  /** A new conversation; [handleInteraction] answers its waiting steps (null leaves a step waiting). */
  fun conversation(handleInteraction: ((RequestedInteraction, Step) -> CascadeUserInteraction?)? = null): Conversation =
    Conversation(UUID.randomUUID().toString(), stub, stubAsync, cascadeConfig, handleInteraction, scope)
}
