package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.google.studiobot.agentsdk.compression.ContextCompressionSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A prompt for a model: an ordered list of messages, plus the functions the model may call. */
interface Prompt {
  val messages: List<Message>
  val functions: List<Function>
  val functionCallingMode: FunctionCallingMode
  val promptMetadata: PromptMetadata?

  /** Total tokens in the prompt, as last reported by the model or estimated. */
  var tokens: Long

  /** True when the prompt carries planning instructions (a system message in planning mode). */
  val isPlanningPrompt: Boolean
    get() = promptMetadata?.isPlanningPrompt == true

  /**
   * Compresses this prompt when it uses too much of the model's context window (or always, with
   * [forceCompression]). Returns null when the strategy gives no prompt.
   */
  suspend fun compressIfNecessary(
    project: Project,
    model: Model,
    compressionRecorder: ContextCompressionRecorder,
    forceCompression: Boolean,
    settings: ContextCompressionSettings,
  ): Prompt?

  /** Compresses with the user's settings when needed; returns this prompt when nothing changed. */
  suspend fun compressIfNecessary(
    project: Project,
    model: Model,
    compressionRecorder: ContextCompressionRecorder,
  ): Prompt =
    compressIfNecessary(project, model, compressionRecorder, false, ContextCompressionSettings.getInstance())
      ?: this

  /** One message of the prompt. */
  sealed interface Message {
    val chunks: List<Chunk>
  }

  data class SystemMessage(override val chunks: List<Chunk>) : Message

  data class UserMessage(override val chunks: List<Chunk>) : Message

  data class ModelMessage(override val chunks: List<Chunk>) : Message

  /** Facts the agent remembers across sessions; sent in the user role. */
  data class MemoryMessage(override val chunks: List<Chunk>) : Message

  /** User-defined rules for the model. */
  data class RuleMessage(override val chunks: List<Chunk>) : Message

  /** Context for the queries that follow: text chunks and whole files. */
  data class ContextMessage(
    override val chunks: List<Chunk>,
    val files: List<ContextFile> = emptyList(),
  ) : Message

  /** A function call the model made. */
  data class FunctionCallMessage(
    val name: String,
    val args: Map<String, Any?>,
    val thoughtSignature: String? = null,
  ) : Message {
    override val chunks: List<Chunk>
      get() = emptyList()
  }

  /** The result of the function call named [name]. */
  data class FunctionResponseMessage(
    val name: String,
    override val chunks: List<Chunk>,
  ) : Message

  /** A file given to the model as context. */
  data class ContextFile(
    val virtualFile: VirtualFile,
    val fileText: String,
    val attachedByUser: Boolean = false,
  )

  /** A piece of a message. [filesUsed] are the files whose content went into it. */
  sealed interface Chunk {
    val filesUsed: List<VirtualFile>
  }

  data class TextChunk(
    val text: String,
    override val filesUsed: List<VirtualFile> = emptyList(),
    val thoughtSignature: String? = null,
  ) : Chunk

  data class CodeChunk(
    val text: String,
    val language: MimeType? = null,
    override val filesUsed: List<VirtualFile> = emptyList(),
    val thoughtSignature: String? = null,
  ) : Chunk

  class BlobChunk(
    val data: ByteArray,
    val mimeType: MimeType,
    override val filesUsed: List<VirtualFile> = emptyList(),
    val metadata: Map<String, Any> = emptyMap(),
  ) : Chunk

  data class ThoughtChunk(
    val text: String,
    val thoughtSignature: String? = null,
  ) : Chunk {
    override val filesUsed: List<VirtualFile>
      get() = emptyList()
  }

  /** A function the model may call. */
  data class Function(
    val name: String,
    val description: String,
    val inputSchema: InputSchema,
  )

  sealed interface InputSchema {
    data class Parameters(val parameters: List<FunctionParameter>) : InputSchema

    /** A full JSON schema of the arguments object. */
    data class Json(val jsonInputSchema: String) : InputSchema
  }

  data class FunctionParameter(
    val name: String,
    val description: String,
    val type: FunctionParameterType,
    val required: Boolean = true,
  )

  sealed class FunctionParameterType(
    /** The JSON schema type name. */
    val name: kotlin.String,
  ) {
    @JvmName("typeName")
    fun getName(): kotlin.String = name

    data object String : FunctionParameterType("string")

    data object Integer : FunctionParameterType("integer")

    data object Number : FunctionParameterType("number")

    data object Boolean : FunctionParameterType("boolean")

    data class List(val elementType: FunctionParameterType) : FunctionParameterType("array")

    data class Object(
      val fields: Map<kotlin.String, FunctionParameterType>,
      val requiredFields: kotlin.collections.List<kotlin.String> = fields.keys.toList(),
    ) : FunctionParameterType("object")

    data class Enum(
      val enumType: FunctionParameterType,
      val values: kotlin.collections.List<kotlin.String>,
    ) : FunctionParameterType(enumType.name)
  }

  enum class FunctionCallingMode {
    AUTO,
    ANY,
    NONE,
  }

  /** Ties a prompt to the IDE project and the user request it was built for. */
  data class PromptMetadata(
    val ideProject: Project?,
    val id: String,
    val isPlanningPrompt: Boolean = false,
  )
}
