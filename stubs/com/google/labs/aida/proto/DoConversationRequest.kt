// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.DoConversationRequest: a chat turn with its history, facts and functions; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

import com.google.x.pitchfork.aida.v1.Content

/**
 * Holds a chat request in mutable fields; unlike generated protobuf code, build() returns the
 * object the builder keeps editing and setOptions stores the given options object itself, so later
 * edits reach requests already built, and unset options, current message, metadata and preamble
 * read as null rather than default values.
 */
@Serializable
class DoConversationRequest : GeneratedMessageV3() {
  var client: AIDAClient = AIDAClient.CLIENT_UNSPECIFIED
  var options: ConversationOptions? = null
  val historicalContexts: MutableList<Content> = mutableListOf()
  val facts: MutableList<Fact> = mutableListOf()
  val functionDeclarations: MutableList<FunctionDeclaration> = mutableListOf()
  var currentMessage: Content? = null
  var metadata: RequestMetadata? = null
  var clientFeature: ClientFeature = ClientFeature.CLIENT_FEATURE_UNSPECIFIED
  var preamble: String? = null

  override fun toJson() = JSON.encodeToString(serializer(), this)

  enum class ClientFeature { CLIENT_FEATURE_UNSPECIFIED, CHAT, AGENT_MODE, CODE_TRANSFORMATION, CODE_GENERATION }

  @Serializable
  class ConversationOptions : GeneratedMessageV3() {
    var maxDecodeSteps: Int? = null
    var temperature: Float? = null
    var skipSearchRag: Boolean? = null
    var modelId: String? = null

    override fun toJson() = JSON.encodeToString(serializer(), this)

    class Builder internal constructor(internal val m: ConversationOptions = ConversationOptions()) {
      var maxDecodeSteps: Int get() = m.maxDecodeSteps ?: 0; set(value) { m.maxDecodeSteps = value }
      var temperature: Float get() = m.temperature ?: 0f; set(value) { m.temperature = value }
      var skipSearchRag: Boolean get() = m.skipSearchRag ?: false; set(value) { m.skipSearchRag = value }
      var modelId: String get() = m.modelId ?: ""; set(value) { m.modelId = value }
      fun build() = m
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder internal constructor(internal val m: DoConversationRequest = DoConversationRequest()) {
    var clientFeature: ClientFeature by m::clientFeature
    fun setClient(value: AIDAClient) = apply { m.client = value }
    fun setOptions(value: ConversationOptions) = apply { m.options = value }
    fun addAllHistoricalContexts(values: Iterable<Content>) = apply { m.historicalContexts += values }
    fun addAllFacts(values: Iterable<Fact>) = apply { m.facts += values }
    fun addAllFunctionDeclarations(values: Iterable<FunctionDeclaration>) = apply { m.functionDeclarations += values }
    fun setCurrentMessage(value: Content) = apply { m.currentMessage = value }
    fun setMetadata(value: RequestMetadata) = apply { m.metadata = value }
    fun setPreamble(value: String) = apply { m.preamble = value }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
