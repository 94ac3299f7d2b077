package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.project.Project

/** Rough token count of a text: one token for about four characters. */
fun estimateTokens(text: String): Long = (text.length + 3L) / 4

/** Rough token count of the messages and functions of [prompt]. */
fun estimateTokens(prompt: Prompt): Long =
  prompt.messages.sumOf { message ->
    when (message) {
      is Prompt.FunctionCallMessage -> estimateTokens(message.name + message.args.toString())
      is Prompt.ContextMessage -> message.chunks.sumOf(::estimateTokens) + message.files.sumOf { estimateTokens(it.fileText) }
      else -> message.chunks.sumOf(::estimateTokens)
    }
  } + prompt.functions.sumOf { estimateTokens(it.name + it.description + it.inputSchema.toString()) }

private fun estimateTokens(chunk: Prompt.Chunk): Long =
  when (chunk) {
    is Prompt.TextChunk -> estimateTokens(chunk.text)
    is Prompt.CodeChunk -> estimateTokens(chunk.text)
    is Prompt.ThoughtChunk -> estimateTokens(chunk.text)
    is Prompt.BlobChunk -> 258L
  }

/**
 * Sets the token count of [prompt], which was built from [basePrompt] plus more messages: the
 * base's count (reported by the model when known) plus the estimate of what was added.
 */
fun adjustTokenEstimate(prompt: Prompt, basePrompt: Prompt) {
  val added = (estimateTokens(prompt) - estimateTokens(basePrompt)).coerceAtLeast(0L)
  prompt.tokens = basePrompt.tokens + added
}

/**
 * Returns [basePrompt] followed by the messages of [prompt]. System messages of [prompt] are
 * dropped when [basePrompt] already has one; functions are joined, and the metadata of [basePrompt]
 * stays (that of [prompt] is taken only when the base has none).
 */
fun appendPrompt(project: Project?, basePrompt: Prompt, prompt: Prompt): Prompt {
  val baseHasSystem = basePrompt.messages.any { it is Prompt.SystemMessage }
  return PromptBuilderImpl(project)
    .apply {
      addAll(basePrompt)
      addAllFunctions(basePrompt.functions)
      val appended = prompt.messages.filterNot { baseHasSystem && it is Prompt.SystemMessage }
      appended.forEach { add(it) }
      addAllFunctions(prompt.functions)
      if (basePrompt.promptMetadata == null) prompt.promptMetadata?.let { newMetadata -> metadata { metadata(newMetadata) } }
    }
    .build()
    .also { adjustTokenEstimate(it, basePrompt) }
}

/**
 * Replaces the text of the memory message of [prompt] with [memory], or adds a memory message
 * after the system messages when there is none. A blank [memory] removes the memory message.
 */
fun updateMemoryInPrompt(project: Project?, prompt: Prompt, memory: String): Prompt {
  val memoryMessage = if (memory.isBlank()) null else Prompt.MemoryMessage(listOf(Prompt.TextChunk(memory)))
  val messages = prompt.messages.toMutableList()
  val index = messages.indexOfFirst { it is Prompt.MemoryMessage }
  when {
    index >= 0 && memoryMessage != null -> messages[index] = memoryMessage
    index >= 0 -> messages.removeAt(index)
    memoryMessage != null -> messages.add(messages.indexOfLast { it is Prompt.SystemMessage } + 1, memoryMessage)
    else -> return prompt
  }
  if (messages == prompt.messages) return prompt
  return PromptBuilderImpl(project)
    .apply {
      messages.forEach { add(it) }
      addAllFunctions(prompt.functions)
      metadata { prompt.promptMetadata?.let { metadata(it) } }
      functions { callingMode(prompt.functionCallingMode) }
    }
    .build()
    .also { adjustTokenEstimate(it, prompt) }
}
