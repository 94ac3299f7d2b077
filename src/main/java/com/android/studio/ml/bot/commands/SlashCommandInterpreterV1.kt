/*
 * Turns a typed chat query into an InterpreterResult. execute splits off the command word and its
 * argument and dispatches on it; most branches answer with a LocallyExecuted message and a status,
 * /invoke yields a tool to run, and /bug and a finished /import yield NullOutput. copy and the
 * Markdown transcript both use responseText to turn the entries after a request into fenced text.
 * exportJson writes the stored entries under "data", and importChat reads that array back into a
 * new session's storage.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.action.ChatSessionAction
import com.android.studio.ml.bot.history.BotHistoryProto
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineControllerImpl
import com.android.studio.ml.proto.parseBotHistoryEntry
import com.android.studio.ml.proto.toJsonLine
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The slash commands of the V1 chat. A query that starts with no slash goes to the model as it is.
 * `/clear` empties the chat; `/copy prompt` and `/copy response` copy the last query or answer; `/export [path]`
 * writes the chat as Markdown (by default to the Desktop), or as JSON to a `.json` path, which `/import [path]` opens
 * again as a chat of its own; `/invoke tool(arg=value, ...)` runs an agent tool;
 * `/compress` summarizes the chat; `/bug` opens the feedback dialog; `/help` lists these.
 */
class SlashCommandInterpreterV1 {
  suspend fun execute(query: String, environment: Environment): InterpreterResult {
    val trimmed = query.trim()
    // The model gets the query exactly as typed, not the trimmed copy.
    if (!trimmed.startsWith("/")) return InterpreterResult.AskModel(query)
    val command = trimmed.substringBefore(' ')
    // The trimmed query is split at its first space and the rest is trimmed again, so `/copy
    // response ` gives command `/copy` and argument `response`; with no space the argument is
    // empty.
    val argument = trimmed.substringAfter(' ', "").trim()
    return when (command) {
      "/clear" -> {
        environment.clearEntries()
        InterpreterResult.LocallyExecuted(command, InterpreterResult.Status.SUCCESS, "")
      }
      "/copy" -> copy(trimmed, argument, environment)
      "/export" ->
        try {
          val file = getOutputFile(argument.ifEmpty { null }, "chat", ".md")
          // The format follows only the suffix of the path getOutputFile returns: a path ending in
          // .json gets the JSON that /import reads back, and any other path gets the Markdown
          // transcript.
          Files.writeString(file, if (file.toString().endsWith(".json")) exportJson(environment.history) else transcript(environment.history))
          InterpreterResult.LocallyExecuted(trimmed, InterpreterResult.Status.SUCCESS, "Exported the chat to `$file`.")
        } catch (e: Exception) {
          // Any exception from resolving or writing the file becomes an ERROR answer, showing its
          // message, or the exception itself when the message is null.
          InterpreterResult.LocallyExecuted(trimmed, InterpreterResult.Status.ERROR, "The chat could not be exported: ${e.message ?: e}")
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
      "/import" -> importChat(trimmed, argument, environment)
      "/help" -> InterpreterResult.LocallyExecuted(trimmed, InterpreterResult.Status.SUCCESS, HELP)
      else -> InterpreterResult.LocallyExecuted(trimmed, InterpreterResult.Status.ERROR, "Unknown command `$command`. Type `/help` for the commands.")
    }
  }

  /**
   * Has the chat's model summarize the chat so far (with [instructions], when given, on what to keep)
   * and shows the summary with the token counts before and after.
   */
  private suspend fun compress(query: String, instructions: String, environment: Environment): InterpreterResult {
    // At least one Request must be in the history; an empty chat, or one holding only answers,
    // gets a WARNING and the model is not asked.
    if (environment.history.none { it is SmlConversation.Request }) {
      return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.WARNING, "There is nothing to compress yet.")
    }
    val result =
      try {
        val prompt = environment.compressPrompt(environment.project, environment.session)
        val model = ChatModelManager.getInstance().getCurrentChatModelOrDefault() ?: error("no chat model is available")
        environment.compressCompressed(environment.project, compressOld = false, StringBuilder(instructions), model, prompt) { _, _, _ -> }
      } catch (e: Exception) {
        // The catch takes every Exception, so cancellation is rethrown first; otherwise a
        // cancelled coroutine would return an ERROR answer instead of stopping.
        if (e is kotlinx.coroutines.CancellationException) throw e
        return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.ERROR, "The chat could not be compressed: ${e.message ?: e}")
      }
    // A missing summary is a WARNING, not an error; a reason X gives `The chat was not compressed:
    // X`, and with no reason the sentence just ends with a period.
    val summary = result.summary
      ?: return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.WARNING, "The chat was not compressed${result.reason?.let { ": $it" } ?: "."}")
    return InterpreterResult.LocallyExecuted(
      query,
      InterpreterResult.Status.SUCCESS,
      "Compressed the chat from ${result.originalTokens} to ${result.compressedTokens} tokens. Summary:\n\n$summary",
    )
  }

  /**
   * Opens the chat exported as JSON in [path] (chosen in a file chooser when empty) as a new chat session of
   * this timeline, and shows it.
   */
  private suspend fun importChat(query: String, path: String, environment: Environment): InterpreterResult {
    val project = environment.project
    val source =
      if (path.isEmpty()) {
        val descriptor =
          FileChooserDescriptor(true, false, false, false, false, false)
            .withTitle("Import Chat")
            .withDescription("Choose a chat exported with /export as JSON")
            .withExtensionFilter("json")
        // The chooser opens in the directory of the default JSON export path; findFileByIoFile
        // yields null when that directory has no virtual file.
        val desktop = LocalFileSystem.getInstance().findFileByIoFile(getOutputFile(null, "chat", ".json").parent.toFile())
        // A null choice ends the command with NullOutput and no message.
        val chosen = withContext(Dispatchers.EDT) { environment.chooseImportFile(descriptor, project, desktop) } ?: return InterpreterResult.NullOutput
        File(chosen.path)
      } else File(path)
    if (!environment.importSourceExists(source)) {
      return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.ERROR, "File not found: `$source`")
    }
    val lines =
      try {
        val root = Json.parseToJsonElement(environment.readImportJson(source)).jsonObject
        // Each element of the top-level data array is parsed as a history entry and written back
        // as one JSON line, so one bad entry fails the whole import before any session exists.
        root.getValue("data").jsonArray.map { entry -> parseBotHistoryEntry(entry.toString()).toJsonLine() }
      } catch (e: Exception) {
        return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.ERROR, "`$source` is not a chat exported with `/export`: ${e.message}")
      }
    val timeline = ComposeTimelineController.getInstance(project, environment.responseMode) as ComposeTimelineControllerImpl
    // The session takes the file's name without its extension, so `chat.json` gives `chat`; a null
    // session is an ERROR.
    val session =
      timeline.newSession(source.nameWithoutExtension)
        ?: return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.ERROR, "No chat session could be made for the import.")
    // Every line gets a trailing newline, the last one too, and the file is written before the
    // timeline switches to the session.
    environment.writeImportedFile(session.storagePath, lines.joinToString("") { it + "\n" }.toByteArray())
    timeline.onChatSessionAction(ChatSessionAction.SwitchTo(session.sessionInfo))
    return InterpreterResult.NullOutput
  }

  /** The chat's stored entries as JSON, which `/import` reads back. */
  private fun exportJson(history: List<SmlConversation>): String =
    JsonObject(
        mapOf(
          "formatVersion" to JsonPrimitive(1),
          "data" to JsonArray(history.mapNotNull { BotHistoryProto.toEntry(it)?.toJsonLine()?.let(Json::parseToJsonElement) }),
        )
      )
      .toString()

  private fun copy(query: String, what: String, environment: Environment): InterpreterResult {
    val history = environment.history
    // An unknown argument returns ERROR from inside the when; a known one that finds no text falls
    // to the elvis and returns WARNING, as `/copy response` does before any request.
    val text =
      when (what) {
        "prompt" -> history.filterIsInstance<SmlConversation.Request>().lastOrNull()?.text
        "response" -> lastResponse(history)
        else -> return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.ERROR, "Use `/copy prompt` or `/copy response`.")
      } ?: return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.WARNING, "There is no $what to copy yet.")
    if (what == "prompt") environment.copyPrompt(text) else environment.copyResponse(text)
    return InterpreterResult.LocallyExecuted(query, InterpreterResult.Status.INFO, "Copied the last $what.")
  }

  /**
   * The answer is every entry after the last Request, passed through responseText; an answer with
   * no text left after trimming counts as none.
   */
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
        // indexOfFirst on the sublist is relative, so index + 1 is added back; with requests at 0
        // and 3 in five entries, the first section ends at 3 and the second at 5.
        val end = history.subList(index + 1, history.size).indexOfFirst { it is SmlConversation.Request }.let { if (it < 0) history.size else index + 1 + it }
        append("## ").append(entry.text.lines().first()).append("\n\n")
        // The heading is the first line only, so a request of several lines is repeated whole
        // beneath it.
        if (entry.text.lines().size > 1) append(entry.text).append("\n\n")
        append(responseText(history.subList(index + 1, end))).append("\n\n")
        index = end
      } else index++
    }
  }

  /** The answer's text, each code block (its streamed pieces joined, as the timeline shows it) in one fence with its language. */
  private fun responseText(entries: List<SmlConversation>): String = buildString {
    // fence holds the language of the open code block, an empty string for a block without a
    // language, and null when no block is open.
    var fence: String? = null
    fun closeFence() {
      if (fence == null) return
      if (!endsWith("\n")) append('\n')
      append("```\n")
      fence = null
    }
    for (entry in entries) {
      when (entry) {
        is SmlConversation.TextChunk -> {
          closeFence()
          append(entry.text)
        }
        is SmlConversation.CodeChunk -> {
          val language = entry.language?.let { markdownLanguageName(it) }.orEmpty()
          // Consecutive code chunks of the same language stay in one block, so a block streamed in
          // pieces comes out whole; kotlin followed by xml closes one block and opens another.
          if (fence != language) {
            closeFence()
            if (isNotEmpty() && !endsWith("\n")) append('\n')
            append("```").append(language).append('\n')
            fence = language
          }
          append(entry.text)
        }
        else -> Unit
      }
    }
    closeFence()
  }.trim()

  private companion object {
    const val HELP =
      "Commands:\n\n" +
        "- `/clear` clears the chat\n" +
        "- `/copy prompt`, `/copy response` copy the last query or answer\n" +
        "- `/export [path]` saves the chat as Markdown, or as JSON to a `.json` path\n" +
        "- `/import [path]` opens a chat saved as JSON\n" +
        "- `/invoke tool(arg=value, ...)` runs a tool\n" +
        "- `/compress [what to keep]` summarizes the chat so far\n" +
        "- `/bug` sends feedback"
  }
}
