package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.SmlConversation
import java.nio.file.Files

/**
 * The slash commands of the V1 chat. A query that starts with no slash goes to the model as it is.
 * `/clear` empties the chat; `/copy prompt` and `/copy response` copy the last query or answer; `/export [path]`
 * writes the chat as Markdown (by default to the Desktop); `/invoke tool(arg=value, ...)` runs an agent tool;
 * `/compress` summarizes the chat; `/bug` opens the feedback dialog; `/help` lists these.
 */
class SlashCommandInterpreterV1 {
  suspend fun execute(query: String, environment: Environment): InterpreterResult {
    val trimmed = query.trim()
    if (!trimmed.startsWith("/")) return InterpreterResult.AskModel(query)
    val command = trimmed.substringBefore(' ')
    val argument = trimmed.substringAfter(' ', "").trim()
    return when (command) {
      "/clear" -> {
        environment.clearEntries()
        InterpreterResult.LocallyExecuted(command, InterpreterResult.Status.SUCCESS, "")
      }
      "/copy" -> copy(trimmed, argument, environment)
      "/export" -> {
        val file = getOutputFile(argument.ifEmpty { null }, "chat", ".md")
        Files.writeString(file, transcript(environment.history))
        InterpreterResult.LocallyExecuted(trimmed, InterpreterResult.Status.SUCCESS, "Exported the chat to `$file`.")
      }
      "/invoke" ->
        try {
          val (tool, args) = CallParserV1(environment.project, argument).parse()
          InterpreterResult.InvokeTool(tool, args)
        } catch (e: Exception) {
          InterpreterResult.LocallyExecuted(trimmed, InterpreterResult.Status.ERROR, e.message ?: "Cannot parse the tool call.")
        }
      "/bug" -> {
        environment.showBugFeedback()
        InterpreterResult.NullOutput
      }
      "/compress" -> compress(trimmed, argument, environment)
      "/help" -> InterpreterResult.LocallyExecuted(trimmed, InterpreterResult.Status.SUCCESS, HELP)
      else -> InterpreterResult.LocallyExecuted(trimmed, InterpreterResult.Status.ERROR, "Unknown command `$command`. Type `/help` for the commands.")
    }
  }

  /**
   * Has the chat's model summarize the chat so far (with [instructions], when given, on what to keep)
   * and shows the summary with the token counts before and after.
   */
  private suspend fun compress(query: String, instructions: String, environment: Environment): InterpreterResult {
    if (environment.history.none { it is SmlConversation.Request }) {
      return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.WARNING, "There is nothing to compress yet.")
    }
    val result =
      try {
        val prompt = environment.compressPrompt(environment.project, environment.session)
        val model = ChatModelManager.getInstance().getCurrentChatModelOrDefault() ?: error("no chat model is available")
        environment.compressCompressed(environment.project, compressOld = false, StringBuilder(instructions), model, prompt) { _, _, _ -> }
      } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.ERROR, "The chat could not be compressed: ${e.message ?: e}")
      }
    val summary = result.summary
      ?: return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.WARNING, "The chat was not compressed${result.reason?.let { ": $it" } ?: "."}")
    return InterpreterResult.LocallyExecuted(
      query,
      InterpreterResult.Status.SUCCESS,
      "Compressed the chat from ${result.originalTokens} to ${result.compressedTokens} tokens. Summary:\n\n$summary",
    )
  }

  private fun copy(query: String, what: String, environment: Environment): InterpreterResult {
    val history = environment.history
    val text =
      when (what) {
        "prompt" -> history.filterIsInstance<SmlConversation.Request>().lastOrNull()?.text
        "response" -> lastResponse(history)
        else -> return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.ERROR, "Use `/copy prompt` or `/copy response`.")
      } ?: return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.WARNING, "There is no $what to copy yet.")
    if (what == "prompt") environment.copyPrompt(text) else environment.copyResponse(text)
    return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.INFO, "Copied the last $what.")
  }

  private fun lastResponse(history: List<SmlConversation>): String? {
    val lastRequest = history.indexOfLast { it is SmlConversation.Request }
    if (lastRequest < 0) return null
    return responseText(history.subList(lastRequest + 1, history.size)).ifEmpty { null }
  }

  private fun transcript(history: List<SmlConversation>): String = buildString {
    var index = 0
    while (index < history.size) {
      val entry = history[index]
      if (entry is SmlConversation.Request) {
        val end = history.subList(index + 1, history.size).indexOfFirst { it is SmlConversation.Request }.let { if (it < 0) history.size else index + 1 + it }
        append("## ").append(entry.text.lines().first()).append("\n\n")
        if (entry.text.lines().size > 1) append(entry.text).append("\n\n")
        append(responseText(history.subList(index + 1, end))).append("\n\n")
        index = end
      } else index++
    }
  }

  private fun responseText(entries: List<SmlConversation>): String = buildString {
    for (entry in entries) {
      when (entry) {
        is SmlConversation.TextChunk -> append(entry.text)
        is SmlConversation.CodeChunk -> {
          if (isNotEmpty() && !endsWith("\n")) append('\n')
          append("```\n").append(entry.text)
          if (!entry.text.endsWith("\n")) append('\n')
          append("```\n")
        }
        else -> Unit
      }
    }
  }.trim()

  private companion object {
    const val HELP =
      "Commands:\n\n" +
        "- `/clear` clears the chat\n" +
        "- `/copy prompt`, `/copy response` copy the last query or answer\n" +
        "- `/export [path]` saves the chat as Markdown\n" +
        "- `/invoke tool(arg=value, ...)` runs a tool\n" +
        "- `/compress [what to keep]` summarizes the chat so far\n" +
        "- `/bug` sends feedback"
  }
}
