package com.android.studio.ml.prompting

import com.android.tools.idea.studiobot.prompts.Prompt
import java.util.Base64

/**
 * The text of a chunk as the model reads it: text as it is, code in a fenced block; thoughts and
 * blobs have none.
 */
fun Prompt.Chunk.queryString(): String? =
  when (this) {
    is Prompt.TextChunk -> text
    is Prompt.CodeChunk -> "```${language?.let { languageName(it.mimeType) } ?: ""}\n$text\n```"
    is Prompt.ThoughtChunk -> null
    is Prompt.BlobChunk -> null
  }

/** The text of a message: the texts of its chunks, one per line. */
fun Prompt.Message.queryString(): String = chunks.mapNotNull { it.queryString() }.joinToString("\n")

/** The last message of the prompt. */
fun Prompt.lastMessage(): Prompt.Message = messages.last()

/** An image chunk as a data URL. */
fun Prompt.BlobChunk.chunkToImageUrl(): String = "data:${mimeType.mimeType};base64,${Base64.getEncoder().encodeToString(data)}"

/** The system text of [messages] followed by their rules, separated by blank lines. */
fun allInstructions(messages: List<Prompt.Message>): String =
  (messages.filterIsInstance<Prompt.SystemMessage>() + messages.filterIsInstance<Prompt.RuleMessage>())
    .map { it.queryString() }
    .filter { it.isNotBlank() }
    .joinToString("\n\n")

/** The system text of [messages], or [default] when they have none. */
fun systemText(messages: List<Prompt.Message>, default: String): String =
  messages.filterIsInstance<Prompt.SystemMessage>().joinToString("\n\n") { it.queryString() }.ifBlank { default }

/** The text of each rule of [prompt]. */
fun ruleTexts(prompt: Prompt): List<String> =
  prompt.messages.filterIsInstance<Prompt.RuleMessage>().map { it.queryString() }.filter { it.isNotBlank() }

/** The files of a context message: for each its path and its text in a fenced block. */
fun fileContext(files: List<Prompt.ContextFile>): String =
  if (files.isEmpty()) ""
  else
    files.joinToString(separator = "\n\n", prefix = "Consider the queries below in the context of the following files.\n\n") {
      "File path: ${it.virtualFile.path}\nFile Contents:\n```\n${it.fileText}\n```"
    }

private fun languageName(mimeType: String): String = mimeType.substringAfterLast('/').substringAfterLast('-')

/** [Prompt.Message.queryString] in call form. */
@JvmName("queryStringOf") fun queryString(message: Prompt.Message): String = message.queryString()

/** [Prompt.BlobChunk.chunkToImageUrl] in call form. */
@JvmName("chunkToImageUrlOf") fun chunkToImageUrl(chunk: Prompt.BlobChunk): String = chunk.chunkToImageUrl()
