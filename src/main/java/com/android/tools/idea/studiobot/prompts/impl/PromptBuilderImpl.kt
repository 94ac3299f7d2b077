/*
 * Collects messages, functions, calling mode, metadata and a token count in mutable fields, and
 * turns them into a PromptImpl on build. Each message function creates a fresh MessageBuilderImpl,
 * runs the caller's lambda on it and wraps the collected chunks in one message. metadata and
 * functions hand the caller small builders that write straight back into this builder's fields.
 * Calls may come in any order before build; message order is call order.
 */
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Builds a [PromptImpl]. The project becomes the default [Prompt.PromptMetadata] project.
 *
 * The builder functions are inline so that callers may call suspending functions inside them.
 */
@Suppress("OVERRIDE_BY_INLINE", "NOTHING_TO_INLINE")
class PromptBuilderImpl(private val project: Project?) : PromptBuilder {
  @PublishedApi internal val messages = mutableListOf<Prompt.Message>()
  @PublishedApi internal val functionList = mutableListOf<Prompt.Function>()
  @PublishedApi internal var functionCallingMode = Prompt.FunctionCallingMode.AUTO
  @PublishedApi internal var promptMetadata: Prompt.PromptMetadata? = null
  /**
   * Only addAll sets this, so a prompt built without it reports 0 tokens; callers such as
   * appendPrompt then correct it with adjustTokenEstimate.
   */
  private var tokens = 0L

  /**
   * Functions are not copied here, so callers add them with addAllFunctions. The calling mode and
   * token count are overwritten by each call, while metadata is taken only if none is set yet.
   */
  override fun addAll(prompt: Prompt) {
    messages += prompt.messages
    functionCallingMode = prompt.functionCallingMode
    if (promptMetadata == null) promptMetadata = prompt.promptMetadata
    tokens = prompt.tokens
  }

  /** Adds one message as it is. */
  fun add(message: Prompt.Message) {
    messages += message
  }

  override fun addAllFunctions(functions: List<Prompt.Function>) {
    // Duplicates are kept here and removed only in build.
    functionList += functions
  }

  /**
   * The lambda runs inline, so it may suspend. Each call yields exactly one message, even if the
   * lambda adds no chunks.
   */
  final override inline fun systemMessage(builderAction: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.SystemMessage(MessageBuilderImpl().apply(builderAction).chunks)
  }

  final override inline fun userMessage(builderAction: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.UserMessage(MessageBuilderImpl().apply(builderAction).chunks)
  }

  final override inline fun modelMessage(builderAction: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.ModelMessage(MessageBuilderImpl().apply(builderAction).chunks)
  }

  final override inline fun memoryMessage(builderAction: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.MemoryMessage(MessageBuilderImpl().apply(builderAction).chunks)
  }

  final override inline fun ruleMessage(builderAction: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.RuleMessage(MessageBuilderImpl().apply(builderAction).chunks)
  }

  final override inline fun context(builderAction: PromptBuilder.ContextBuilder.() -> Unit) {
    val builder = ContextBuilderImpl().apply(builderAction)
    messages += Prompt.ContextMessage(builder.chunks, builder.files)
  }

  override fun functionCallMessage(name: String, args: Map<String, Any?>, thoughtSignature: String?) {
    messages += Prompt.FunctionCallMessage(name, args, thoughtSignature)
  }

  final override inline fun functionResponseMessage(
    name: String,
    builderAction: PromptBuilder.MessageBuilder.() -> Unit,
  ) {
    messages += Prompt.FunctionResponseMessage(name, MessageBuilderImpl().apply(builderAction).chunks)
  }

  final override inline fun metadata(builderAction: PromptBuilder.MetadataBuilder.() -> Unit) {
    // If the lambda calls nothing, the metadata stays as it was.
    MetadataBuilderImpl(this).builderAction()
  }

  final override inline fun functions(builderAction: PromptBuilder.FunctionsBuilder.() -> Unit) {
    FunctionsBuilderImpl(this).builderAction()
  }

  /**
   * The lists are copied, so later builder calls do not change the prompt. Example: functions [a,
   * b, a] become [a, b], keeping the first a. Metadata is null only when none was set and the
   * project is null.
   */
  override fun build(): Prompt =
    PromptImpl(
      messages.toList(),
      functionList.distinctBy { it.name },
      functionCallingMode,
      promptMetadata ?: project?.let { Prompt.PromptMetadata(it, "") },
    ).also { it.tokens = tokens }

  @PublishedApi
  internal open class MessageBuilderImpl : PromptBuilder.MessageBuilder {
    /**
     * Callers of the inline functions read this list right after the lambda returns.
     */
    val chunks = mutableListOf<Prompt.Chunk>()

    override fun text(text: String, filesUsed: List<VirtualFile>, thoughtSignature: String?) {
      chunks += Prompt.TextChunk(text, filesUsed, thoughtSignature)
    }

    override fun code(code: String, language: MimeType?, filesUsed: List<VirtualFile>, thoughtSignature: String?) {
      chunks += Prompt.CodeChunk(code, language, filesUsed, thoughtSignature)
    }

    override fun blob(data: ByteArray, mimeType: MimeType, filesUsed: List<VirtualFile>, metadata: Map<String, Any>) {
      chunks += Prompt.BlobChunk(data, mimeType, filesUsed, metadata)
    }

    override fun thought(text: String, thoughtSignature: String?) {
      chunks += Prompt.ThoughtChunk(text, thoughtSignature)
    }
  }

  @PublishedApi
  internal class ContextBuilderImpl : MessageBuilderImpl(), PromptBuilder.ContextBuilder {
    val files = mutableListOf<Prompt.ContextFile>()

    override fun file(virtualFile: VirtualFile, fileText: String, attachedByUser: Boolean) {
      files += Prompt.ContextFile(virtualFile, fileText, attachedByUser)
    }
  }

  @PublishedApi
  internal class MetadataBuilderImpl(private val builder: PromptBuilderImpl) : PromptBuilder.MetadataBuilder {
    override fun metadata(metadata: Prompt.PromptMetadata) {
      builder.promptMetadata = metadata
    }
  }

  @PublishedApi
  internal class FunctionsBuilderImpl(private val builder: PromptBuilderImpl) : PromptBuilder.FunctionsBuilder {
    override fun functions(functions: List<Prompt.Function>) {
      // Writes into the same list as addAllFunctions, so build also removes duplicates from this
      // source.
      builder.functionList += functions
    }

    override fun callingMode(mode: Prompt.FunctionCallingMode) {
      builder.functionCallingMode = mode
    }
  }
}
