// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.GenerateCodeRequest: a code
// generation or transformation request; a plain message class with builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import com.google.x.pitchfork.aida.v1.Content
import kotlinx.serialization.Serializable

@Serializable
class GenerateCodeRequest : GeneratedMessageV3() {
  var client: AIDAClient = AIDAClient.CLIENT_UNSPECIFIED
  var prompt: String? = null
  var options: GenerateCodeOptions? = null
  var metadata: RequestMetadata? = null
  var useCase: UseCase = UseCase.USE_CASE_UNSPECIFIED
  var currentMessage: Content? = null
  val contextFiles: MutableList<ContextFile> = mutableListOf()
  val historicalContexts: MutableList<Content> = mutableListOf()

  override fun toJson() = JSON.encodeToString(serializer(), this)

  enum class UseCase { USE_CASE_UNSPECIFIED, CODE_GENERATION, CODE_TRANSFORMATION }

  @Serializable
  class GenerateCodeOptions : GeneratedMessageV3() {
    var temperature: Float? = null
    var maxTokens: Int? = null
    val stopSequences: MutableList<String> = mutableListOf()
    var expectedSamples: Int = 1
    var inferenceLanguage: AIDAInferenceLanguage = AIDAInferenceLanguage.UNSPECIFIED
    var disablePromptFormatting: Boolean = false

    override fun toJson() = JSON.encodeToString(serializer(), this)

    class Builder internal constructor(internal val m: GenerateCodeOptions = GenerateCodeOptions()) {
      var temperature: Float get() = m.temperature ?: 0f; set(value) { m.temperature = value }
      var maxTokens: Int get() = m.maxTokens ?: 0; set(value) { m.maxTokens = value }
      var expectedSamples: Int by m::expectedSamples
      var inferenceLanguage: AIDAInferenceLanguage by m::inferenceLanguage
      var disablePromptFormatting: Boolean by m::disablePromptFormatting
      fun addAllStopSequences(values: Iterable<String>) = apply { m.stopSequences += values }
      // From Java this setter is named withExpectedSamples, because the property above already
      // takes the JVM name setExpectedSamples; protobuf's generated builders call it
      // setExpectedSamples.
      @JvmName("withExpectedSamples") fun setExpectedSamples(value: Int) = apply { m.expectedSamples = value }
      @JvmName("withInferenceLanguage") fun setInferenceLanguage(value: AIDAInferenceLanguage) = apply { m.inferenceLanguage = value }
      fun build() = m
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  @Serializable
  class ContextFile {
    var path: String = ""
    var fullContent: String? = null
    var selectedContent: String? = null
    var programmingLanguage: AIDAInferenceLanguage = AIDAInferenceLanguage.UNSPECIFIED

    class Builder internal constructor(internal val m: ContextFile = ContextFile()) {
      fun setPath(value: String) = apply { m.path = value }
      fun setFullContent(value: String) = apply { m.fullContent = value }
      fun setSelectedContent(value: String) = apply { m.selectedContent = value }
      fun setProgrammingLanguage(value: AIDAInferenceLanguage) = apply { m.programmingLanguage = value }
      fun build() = m
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  /**
   * build() returns this builder's own message rather than a copy, so later calls on the builder
   * also change every message it has built; protobuf's build() returns a separate, immutable
   * message.
   */
  class Builder internal constructor(internal val m: GenerateCodeRequest = GenerateCodeRequest()) {
    var currentMessage: Content get() = m.currentMessage ?: Content(); set(value) { m.currentMessage = value }
    fun setClient(value: AIDAClient) = apply { m.client = value }
    fun setPrompt(value: String) = apply { m.prompt = value }
    fun setOptions(value: GenerateCodeOptions) = apply { m.options = value }
    fun setOptions(value: GenerateCodeOptions.Builder) = apply { m.options = value.build() }
    fun setMetadata(value: RequestMetadata) = apply { m.metadata = value }
    fun setUseCase(value: UseCase) = apply { m.useCase = value }
    fun addContextFiles(value: ContextFile.Builder) = apply { m.contextFiles += value.build() }
    fun addAllHistoricalContexts(values: Iterable<Content>) = apply { m.historicalContexts += values }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
