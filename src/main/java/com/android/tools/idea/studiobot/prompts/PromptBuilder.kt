/*
 * Declares the builder through which prompts are assembled. Each message call appends one message
 * in call order, and a nested builder gathers that message's chunks, context files, metadata or
 * function settings. build then returns the finished Prompt, and PromptBuilderImpl is the
 * implementation.
 */
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile

/** Builds a [Prompt] message by message. */
interface PromptBuilder {
  /** Adds every message of [prompt], in order. */
  fun addAll(prompt: Prompt)

  /**
   * In PromptBuilderImpl these are appended as given, and build keeps the first function of each
   * name.
   */
  fun addAllFunctions(functions: List<Prompt.Function>)

  fun systemMessage(builderAction: MessageBuilder.() -> Unit)

  fun userMessage(builderAction: MessageBuilder.() -> Unit)

  fun modelMessage(builderAction: MessageBuilder.() -> Unit)

  fun memoryMessage(builderAction: MessageBuilder.() -> Unit)

  fun ruleMessage(builderAction: MessageBuilder.() -> Unit)

  fun context(builderAction: ContextBuilder.() -> Unit)

  /**
   * The resulting message has no chunks, so only name and args describe it.
   */
  fun functionCallMessage(name: String, args: Map<String, Any?>, thoughtSignature: String? = null)

  fun functionResponseMessage(name: String, builderAction: MessageBuilder.() -> Unit)

  fun metadata(builderAction: MetadataBuilder.() -> Unit)

  fun functions(builderAction: FunctionsBuilder.() -> Unit)

  fun build(): Prompt

  /** Adds chunks to one message. */
  interface MessageBuilder {
    fun text(text: String, filesUsed: List<VirtualFile>, thoughtSignature: String? = null)

    fun code(code: String, language: MimeType?, filesUsed: List<VirtualFile>, thoughtSignature: String? = null)

    fun blob(data: ByteArray, mimeType: MimeType, filesUsed: List<VirtualFile>, metadata: Map<String, Any> = emptyMap())

    fun thought(text: String, thoughtSignature: String? = null)
  }

  /** Adds chunks and whole files to a context message. */
  interface ContextBuilder : MessageBuilder {
    fun file(virtualFile: VirtualFile, fileText: String, attachedByUser: Boolean = false)
  }

  interface MetadataBuilder {
    /**
     * In PromptBuilderImpl a later call replaces metadata set earlier, including metadata taken
     * over by addAll.
     */
    fun metadata(metadata: Prompt.PromptMetadata)
  }

  interface FunctionsBuilder {
    fun functions(functions: List<Prompt.Function>)

    /**
     * If this is never called, PromptBuilderImpl keeps AUTO or the mode copied by the last addAll.
     */
    fun callingMode(mode: Prompt.FunctionCallingMode)
  }
}
