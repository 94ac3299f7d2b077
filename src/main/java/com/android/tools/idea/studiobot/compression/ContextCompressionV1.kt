/*
 * Decides whether a prompt takes too much of the model's input window and, if so, replaces the
 * older history with a summary written by the model. compressIfNecessary measures the prompt and
 * asks shouldCompress. It then splits off instructions, lets findSplitPoint choose the messages
 * that stay, and has summarize turn the rest into text through toTranscript and
 * compressionInstructions. Finally it rebuilds the prompt and keeps it only if it shrank or
 * compression was forced. No state is held between calls.
 */
package com.android.tools.idea.studiobot.compression

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.estimateTokens
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.studiobot.agentsdk.compression.ContextCompressionSettings
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList

/**
 * Compresses the history of a [Prompt]: the older messages are summarized by the model into one
 * message, and the newest ones (a share given by the settings) stay as they are. Instructions
 * (system, rule and memory messages) are always kept.
 */
class ContextCompressionV1 {
  /**
   * Each early return gives back the input prompt with equal before and after counts. Only the
   * last return carries a new prompt, and only that path calls the recorder.
   */
  suspend fun compressIfNecessary(
    project: Project,
    settings: ContextCompressionSettings,
    model: Model,
    prompt: Prompt,
    recorder: ContextCompressionRecorder,
    forceCompression: Boolean,
  ): CompressionResultV1 {
    // A count of zero means none was carried: PromptBuilderImpl starts at 0 unless addAll copied a
    // count. In that case the rough estimate is used instead.
    val tokens = if (prompt.tokens > 0) prompt.tokens else estimateTokens(prompt)
    val limit = model.config().inputTokenLimit.toLong()
    if (!forceCompression && !shouldCompress(settings, tokens, limit)) {
      return CompressionResultV1(prompt, tokens, tokens)
    }

    // Both filters keep the original order. Instructions that sat between history messages still
    // end up ahead of the summary.
    val instructions = prompt.messages.filter { it.isInstruction() }
    val history = prompt.messages.filterNot { it.isInstruction() }
    val splitIndex = findSplitPoint(history, settings.compressionPreserveThreshold)
    // Zero means every history message stays, as with an empty history or a preserve share of 100.
    if (splitIndex <= 0) {
      return CompressionResultV1(prompt, tokens, tokens, reason = "Nothing to compress")
    }

    val summary = summarize(project, model, history.subList(0, splitIndex), settings)
    if (summary.isBlank()) {
      return CompressionResultV1(prompt, tokens, tokens, reason = "The model gave no summary")
    }
    val kept = history.subList(splitIndex, history.size)
    val compressed =
      PromptBuilderImpl(project)
        .apply {
          instructions.forEach { add(it) }
          // The summary enters as a user turn followed by a fixed model reply, and the kept
          // messages follow them.
          userMessage { text("Here is a summary of the conversation so far:\n$summary", emptyList()) }
          modelMessage { text("Got it. Thanks for the additional context!", emptyList()) }
          kept.forEach { add(it) }
          addAllFunctions(prompt.functions)
          // Without metadata, build falls back to project metadata with an empty id.
          prompt.promptMetadata?.let { metadata { metadata(it) } }
          functions { callingMode(prompt.functionCallingMode) }
        }
        .build()
    // The new count is always an estimate, while the original may be a count the prompt already
    // carried.
    compressed.tokens = estimateTokens(compressed)
    // A forced run returns the rebuilt prompt even when it is not smaller.
    if (!forceCompression && compressed.tokens >= tokens) {
      return CompressionResultV1(prompt, tokens, tokens, reason = "Compression would not reduce the prompt")
    }
    recorder.recordCompression(summary, tokens, compressed.tokens)
    return CompressionResultV1(compressed, tokens, compressed.tokens, summary)
  }

  private fun shouldCompress(settings: ContextCompressionSettings, tokens: Long, limit: Long): Boolean {
    // Models with small or unknown context windows are never compressed on their own.
    if (!settings.automatic || limit <= 16_384) return false
    // Example: an absolute threshold of 200,000 with 250,000 tokens returns true. A zero
    // threshold, or one not below the token count, falls through to the percentage check.
    val threshold = settings.getAbsoluteThresholdCount(limit)
    if (threshold in 1..<tokens) return true
    return tokens > settings.getThresholdByPercentage(limit)
  }

  /**
   * Index of the first history message that stays: the newest messages whose tokens fit in
   * [preservePercent] of the history stay, the split never falls between a function call and its
   * response, and a final user message always stays so it can still be answered.
   */
  private fun findSplitPoint(history: List<Prompt.Message>, preservePercent: Int): Int {
    if (history.isEmpty()) return 0
    val sizes = history.map { estimateTokens(singleMessagePrompt(it)) }
    val budget = sizes.sum() * preservePercent.coerceIn(0, 100) / 100
    var kept = 0L
    var split = history.size
    // Example: sizes [100, 200, 300, 400] at 50 percent give a budget of 500. The 400 fits, but
    // adding 300 would make 700, so split is 3. At 100 percent split reaches 0.
    while (split > 0 && kept + sizes[split - 1] <= budget) {
      kept += sizes[split - 1]
      split--
    }
    // If nothing fit, a trailing user message stays anyway. Then a kept function response pulls
    // its predecessor in: [user, call, response] with split 2 becomes 1.
    if (split == history.size && history.last() is Prompt.UserMessage) split--
    while (split in 1..<history.size && history[split] is Prompt.FunctionResponseMessage) split--
    return split
  }

  private suspend fun summarize(
    project: Project,
    model: Model,
    messages: List<Prompt.Message>,
    settings: ContextCompressionSettings,
  ): String {
    val transcript = messages.joinToString("\n\n") { it.toTranscript() }
    val request =
      PromptBuilderImpl(project)
        .apply {
          systemMessage { text(compressionInstructions(settings), emptyList()) }
          userMessage { text("Summarize this conversation history:\n\n$transcript", emptyList()) }
        }
        .build()
    // Only text parts of the reply are joined and trimmed, so a reply with no text comes back
    // blank.
    return model
      .generateContent(request, GenerationConfig(streaming = false))
      .filterIsInstance<Content.TextContent>()
      .toList()
      .joinToString("") { it.text }
      .trim()
  }

  private fun compressionInstructions(settings: ContextCompressionSettings): String {
    val custom = settings.customInstructions
    // Custom instructions replace the default list of what to keep.
    return if (custom != null) {
      "You summarize the history of a chat between a user and a coding agent, with this goal in " +
        "mind:\n" + custom.trim()
    } else {
      "You summarize the history of a chat between a user and a coding agent. The summary becomes " +
        "the agent's only memory of the past, so keep the user's goal, key facts and decisions, " +
        "the files read or changed, errors met, and the current plan with what is done. Be dense " +
        "and leave out filler."
    }
  }

  private fun Prompt.Message.isInstruction() =
    this is Prompt.SystemMessage || this is Prompt.RuleMessage || this is Prompt.MemoryMessage

  /**
   * With no project and no functions, only the message itself is measured.
   */
  private fun singleMessagePrompt(message: Prompt.Message): Prompt =
    PromptBuilderImpl(null).apply { add(message) }.build()

  private fun Prompt.Message.toTranscript(): String {
    // Thought chunks become empty lines and blobs show only their mime type.
    val text =
      chunks.joinToString("\n") { chunk ->
        when (chunk) {
          is Prompt.TextChunk -> chunk.text
          is Prompt.CodeChunk -> "```\n${chunk.text}\n```"
          is Prompt.ThoughtChunk -> ""
          is Prompt.BlobChunk -> "[${chunk.mimeType}]"
        }
      }
    // Function calls have no chunks, so they are rendered from name and args. Context messages
    // list file paths but not file text.
    return when (this) {
      is Prompt.UserMessage -> "User: $text"
      is Prompt.ModelMessage -> "Agent: $text"
      is Prompt.ContextMessage -> "Context: $text\n" + files.joinToString("\n") { "File ${it.virtualFile.path}" }
      is Prompt.FunctionCallMessage -> "Agent called $name with $args"
      is Prompt.FunctionResponseMessage -> "Result of $name: $text"
      else -> text
    }
  }
}
