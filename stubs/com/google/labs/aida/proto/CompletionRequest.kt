// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.CompletionRequest: a code completion request; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

/**
 * Holds a code completion request in public mutable fields, unlike a generated protobuf message;
 * build() hands back the very object the builder keeps editing, so a builder used after build()
 * still changes the built request, and an unset metadata reads as null rather than a default
 * instance.
 */
@Serializable
class CompletionRequest : GeneratedMessageV3() {
  var client: AIDAClient = AIDAClient.CLIENT_UNSPECIFIED
  var options: CompletionOptions = CompletionOptions()
  var metadata: RequestMetadata? = null
  var prefix: String = ""
  var suffix: String = ""
  var currentFilePath: String = ""
  var lastUserAction: EditType = EditType.EDIT_TYPE_UNSPECIFIED
  val additionalFiles: MutableList<File> = mutableListOf()

  override fun toJson() = JSON.encodeToString(serializer(), this)

  enum class EditType { EDIT_TYPE_UNSPECIFIED }

  @Serializable
  class CompletionOptions {
    val stopSequences: MutableList<String> = mutableListOf()
    var inferenceLanguage: AIDAInferenceLanguage = AIDAInferenceLanguage.UNSPECIFIED

    class Builder internal constructor(internal val m: CompletionOptions) {
      fun addAllStopSequences(values: Iterable<String>) = apply { m.stopSequences += values }
      fun setInferenceLanguage(value: AIDAInferenceLanguage) = apply { m.inferenceLanguage = value }
    }
  }

  @Serializable
  class File {
    var path: String = ""
    var content: String = ""
    var includedReason: Reason = Reason.REASON_UNSPECIFIED

    enum class Reason { REASON_UNSPECIFIED, CURRENTLY_OPEN, RECENTLY_OPENED, RECENTLY_EDITED, COLOCATED, RELATED_FILE }

    class Builder internal constructor(internal val m: File) {
      fun setPath(value: String) = apply { m.path = value }
      fun setContent(value: String) = apply { m.content = value }
      fun setIncludedReason(value: Reason) = apply { m.includedReason = value }
    }
  }

  class Builder internal constructor(internal val m: CompletionRequest = CompletionRequest()) {
    val optionsBuilder: CompletionOptions.Builder get() = CompletionOptions.Builder(m.options)
    fun setClient(value: AIDAClient) = apply { m.client = value }
    fun setMetadata(value: RequestMetadata) = apply { m.metadata = value }
    fun setPrefix(value: String) = apply { m.prefix = value }
    fun setSuffix(value: String) = apply { m.suffix = value }
    fun setCurrentFilePath(value: String) = apply { m.currentFilePath = value }
    fun setLastUserAction(value: EditType) = apply { m.lastUserAction = value }
    fun addAdditionalFilesBuilder(): File.Builder = File().also { m.additionalFiles += it }.let { File.Builder(it) }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
