/*
 * Registers the assistant chat's built-in slash commands and implements each of them: listing
 * tools, showing version info, exporting or copying the conversation transcript, and saving or
 * loading a conversation as JSON. getCommands wraps each command in an anonymous
 * AbstractSlashCommand whose perform method forwards to the same-named method here, passing along
 * the environment, the raw query and the parsed arguments. Each handler reports back to the chat
 * through the environment's emit methods, usually by pairing the query with an answer and a
 * severity. File and clipboard work runs on the IO or Main dispatcher, and JSON serialisation is
 * left to ConversationManager.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.bot.ChatModelManager
import com.google.gson.JsonParser
import com.google.studiobot.agentsdk.conversations.AbstractSlashCommand
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.Environment
import com.google.studiobot.agentsdk.conversations.SlashCommandProvider
import com.google.studiobot.agentsdk.tools.describe
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.getTrajectoryAsText
import com.intellij.ide.actions.AboutDialog
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.datatransfer.StringSelection
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state. Every handler reads what it needs from the Environment it is given.
 */
internal class BuiltinSlashCommandProvider : SlashCommandProvider {

  /**
   * Only the export command's closure captures internalMode and forwards it to the transcript
   * renderers. The other commands here do not use it. A new list is built on each call.
   */
  override fun getCommands(internalMode: Boolean): List<AbstractSlashCommand> {
    return buildList {
      add(object : AbstractSlashCommand("about", "Shows version info", prompt = true, hidden = false) {
        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          about(environment, query)
        }
      })

      add(object : AbstractSlashCommand("tools", "List available tools", arguments = "[`desc`|`nodesc`] [filters]",
                                        hidden = false) {
        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          tools(environment, query, arguments)
        }
      })

      add(object : AbstractSlashCommand("export", "Exports the conversation to a readable file",
                                        arguments = "[path.txt | path.md | path.html ] [--last count] [--no-icons]",
                                        prompt = true, hidden = false) {
        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          export(environment, query, arguments, internalMode)
        }
      })

      add(object : AbstractSlashCommand("copy", "Copies the conversation to the clipboard",
                                        arguments = "[--last count] [--no_markdown]",
                                        prompt = true, hidden = false) {
        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          copy(environment, query, arguments)
        }
      })

      add(object : AbstractSlashCommand("save", "Saves the conversation to a JSON file; it can be loaded with /load",
                                        arguments = "[path.json]", prompt = true, hidden = false) {
        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          save(environment, query, arguments)
        }
      })

      add(object : AbstractSlashCommand("load", "Loads a previous conversation from a JSON file", arguments = "[path.json]",
                                        prompt = true, hidden = false) {
        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          load(environment, query, arguments)
        }
      })
    }
  }

  /**
   * Builds a tool listing from environment.tools, sorted by name. The words "desc" and
   * "descriptions" turn on full descriptions. Every other argument is a case-insensitive substring
   * filter, and a tool is kept when any filter matches its name, summary or description. For
   * example, the arguments ["desc", "File"] list, with full descriptions, each tool whose name,
   * summary or description contains "file" in any case.
   */
  fun tools(environment: Environment, query: String, arguments: List<String>) {
    val fullDescriptions = arguments.contains("desc") || arguments.contains("descriptions")
    val filters = arguments.filter { it != "desc" && it != "descriptions" }
    val tools = environment.tools.sortedBy { it.name }.filter {
      // With no filters, every tool passes. Several filters are OR-ed together, which matches the
      // "or" wording in the header below.
      filters.isEmpty() || filters.any { filter ->
        // A filter matches the tool name, summary or full description
        val match = it.name.contains(filter, ignoreCase = true) ||
                    it.toolDescription.summary().contains(filter, ignoreCase = true) ||
                    it.toolDescription.description().contains(filter, ignoreCase = true)
        match
      }
    }

    val s = buildString {
      // The header names the filters, so an empty result still tells the user what was searched
      // for.
      if (filters.isNotEmpty()) {
        if (tools.isEmpty()) {
          append("No available tools match: ${filters.joinToString(", ")}\n")
        } else {
          append("Available tools matching ${filters.joinToString(" or ")}:\n")
        }
      } else {
        append("Available tools:\n")
      }
      for (tool in tools) {
        if (fullDescriptions) {
          append("### `${tool.name}`\n")
          // In full mode, each tool gets its own heading followed by describe(false), with entries
          // separated by blank lines. Otherwise each tool gets one bullet with only its summary.
          append(tool.describe(false))
          append("\n\n")
        } else {
          val summary = tool.toolDescription.summary()
          append("* `${tool.name}`: $summary\n")
        }
      }
    }

    // trim removes the trailing newlines left by the last entry.
    environment.emitQuestionAndAnswer(query, s.trim(), Severity.INFO)
  }

  /**
   * Parses the options, renders the transcript once in the chosen format and writes it on the IO
   * dispatcher. Flags that begin with "--no" or "--skip" are accepted only if they mention "icon".
   * "--last N" and "--last=N" set the count, which defaults to Int.MAX_VALUE. Any other argument
   * starting with "--" aborts with an error. A bare word is taken as the output path, and a second
   * bare word is rejected.
   */
  suspend fun export(environment: Environment, query: String, arguments: List<String>, internalMode: Boolean) {
    var skipIcons = false
    var lastCount: Int = Int.MAX_VALUE

    var userPath: String? = null
    var i = 0
    val n = arguments.size
    while (i < n) {
      val argument = arguments[i]
      if (argument.startsWith("--")) {
        when {
          argument.startsWith("--no") || argument.startsWith("--skip") -> {
            if (argument.contains("icon")) {
              skipIcons = true
            } else {
              environment.emitAnswer("Unexpected argument $argument", Severity.ERROR)
              return
            }
          }

          // The i < n - 1 guard keeps a final "--last" from reading past the end of the list. A
          // trailing "--last" with no count falls through to the else branch and is reported as
          // unexpected.
          argument == "--last" && i < n - 1 -> {
            i++
            val countString = arguments[i]
            // A non-numeric count, such as "--last ten", aborts before anything is written.
            val count = countString.toIntOrNull()
            if (count == null) {
              environment.emitAnswer("Invalid count", Severity.ERROR)
              return
            }
            lastCount = count
          }

          argument.startsWith("--last=") -> {
            val countString = argument.substringAfter("=")
            val count = countString.toIntOrNull()
            if (count == null) {
              environment.emitAnswer("Invalid count", Severity.ERROR)
              return
            }
            lastCount = count
          }

          else -> {
            environment.emitAnswer("Unexpected argument $argument", Severity.ERROR)
            return
          }
        }
      } else {
        if (userPath != null) {
          environment.emitAnswer("Only pass one path; found both $userPath and $argument", Severity.ERROR)
          return
        }
        userPath = argument
      }
      i++
    }

    // The format comes from the path suffix. "out.html" gives HTML and "out.txt" gives plain text.
    // No path, or any other suffix such as "out.md", gives Markdown.
    val isHtml = userPath?.endsWith(".html") == true
    val isMarkdown = !isHtml && (userPath == null || !userPath.endsWith(".txt"))
    // The extension chosen here is passed to getOutputFile together with the user path, or with
    // null when no path was given.
    val path: Path = getOutputFile(userPath, "agent-mode-conversation", if (isHtml) ".html" else if (isMarkdown) ".md" else ".txt")
    val absolutePath: Path = path.toAbsolutePath()
    val message = StringBuilder("Saved conversation to [$path](file://$absolutePath)")
    val trajectory = environment.trajectory
    val content = if (isHtml) {
      getTrajectoryAsHtml(environment.project, trajectory, lastCount, skipIcons, internalMode)
    } else {
      getTrajectoryAsText(trajectory, isMarkdown, lastCount, environment.project, internalMode)
    }

    withContext(Dispatchers.IO) {
      path.writeText(content)
    }

    // When the user gave a path, only that one requested file is produced.
    if (userPath != null) {
      // If the user explicitly sets an output path, don't add a second file
      environment.emitQuestionAndAnswer(query, message.toString(), Severity.INFO)
      return
    }

    // Reaching this point means userPath is null, so the primary file is Markdown and never HTML.
    assert(!isHtml)
    // The companion HTML file sits beside the Markdown file with the same base name, so "x.md"
    // gets "x.html". It is rendered separately, with the same count, icon and mode options.
    val htmlFile = path.parent.resolve("${path.nameWithoutExtension}.html")
    val html = getTrajectoryAsHtml(environment.project, trajectory, lastCount, skipIcons, internalMode)
    withContext(Dispatchers.IO) {
      htmlFile.writeText(html)
    }
    val htmlAbsolute = htmlFile.toAbsolutePath()
    message.append(" and [$htmlFile](file://$htmlAbsolute)")

    environment.emitQuestionAndAnswer(query, message.toString(), Severity.INFO)
  }

  /**
   * Works like export but always produces transcript text, and its parsing is lenient. It
   * recognises "--last N", "--last=N" and "--no_markdown". Every other argument is silently
   * ignored, including a trailing "--last" with no count. Only a count that cannot be parsed stops
   * the command.
   */
  suspend fun copy(environment: Environment, query: String, arguments: List<String>) {
    var lastCount: Int = Int.MAX_VALUE
    var markdown: Boolean = true

    var i = 0
    val n = arguments.size
    while (i < n) {
      val argument = arguments[i]
      if (argument == "--last" && i < n - 1) {
        i++
        val countString = arguments[i]
        val count = countString.toIntOrNull()
        if (count == null) {
          environment.emitAnswer("Invalid count", Severity.ERROR)
          return
        }
        lastCount = count
      } else if (argument.startsWith("--last=")) {
        val countString = argument.substringAfter("=")
        val count = countString.toIntOrNull()
        if (count == null) {
          environment.emitAnswer("Invalid count", Severity.ERROR)
          return
        }
        lastCount = count
      } else if (argument == "--no_markdown") {
        markdown = false
      }
      i++
    }

    val trajectory = environment.trajectory
    val content = getTrajectoryAsText(trajectory, markdown, lastCount, environment.project)

    // The clipboard is set from the Main dispatcher, not from the calling coroutine's context.
    withContext(Dispatchers.Main) {
      CopyPasteManager.getInstance().setContents(StringSelection(content))
    }

    environment.emitQuestionAndAnswer(query, "Copied conversation to clipboard", Severity.INFO)
  }

  /**
   * Builds a Markdown about-text from several parts. It starts with the product name, plus "
   * (Preview)" when the brand says so. Then come the current chat model or "none selected", the
   * IDE name with its edition when one exists, and the extended about text inside a fenced code
   * block.
   */
  fun about(environment: Environment, query: String) {
    val models = ChatModelManager.getInstance().currentChatModel.value
    val currentModel = models
    // The brand is looked up even when no model is selected, with a null config passed in that
    // case.
    val productBrand = ProductBrandingProviderFactory.getInstance().forModel(currentModel?.config())

    val builder = StringBuilder()
    builder.append(productBrand.productName)
    if (productBrand.isPreview) {
      builder.append(" (Preview)")
    }
    builder.append("\n\n")
    if (currentModel == null) {
      builder.append("Model: none selected\n\n")
    } else {
      builder.append("Model: ${currentModel.config().displayName}\n\n")
    }
    val appInfo = ApplicationInfoEx.getInstanceEx()
    val appName = appInfo.fullApplicationName
    builder.append("IDE: $appName")
    val infoEx = ApplicationNamesInfo.getInstance()
    val edition = infoEx.editionName
    if (edition != null) {
      builder.append(" ($edition)")
    }
    builder.append("\n\n")
    // The fence keeps the multi-line about text verbatim when the chat renders Markdown.
    builder.append("```\n")
    builder.append(AboutDialog(environment.project).extendedAboutText)
    builder.append("```")

    val aboutText = builder.toString()
    environment.emitQuestionAndAnswer(query, aboutText, Severity.INFO)
  }

  /**
   * Looks up the conversation that matches this trajectory's id and reports "No active session" if
   * the manager has none. The output path is the first argument that does not start with "--", so
   * options are skipped. Failures from saveConversationBundle or from writing the file are caught
   * and shown as an error with the exception message.
   */
  suspend fun save(environment: Environment, query: String, arguments: List<String>) {
    val project = environment.project
    val manager = ConversationManager.getInstance(project)
    val localId = environment.trajectory.id
    val thread = manager.getConversation(localId)
    if (thread == null) {
      environment.emitQuestionAndAnswer(query, "No active session", Severity.ERROR, false)
      return
    }

    val userPath = arguments.firstOrNull { !it.startsWith("--") }
    val destPath: Path = getOutputFile(userPath, "agent-mode-conversation", ".json")
    try {
      val json = manager.saveConversationBundle(thread)
      withContext(Dispatchers.IO) {
        destPath.writeText(json)
      }
      environment.emitQuestionAndAnswer(query, "Exported thread to $destPath", Severity.INFO, false)
    } catch (e: Exception) {
      environment.emitQuestionAndAnswer(query, "Failed to export: ${e.message}", Severity.ERROR, false)
    }
  }

  /**
   * Takes the file from the first argument, expanding a leading user-home reference. With no
   * arguments, it opens a file chooser limited to a single .json file instead. Cancelling the
   * chooser ends the command with no message.
   */
  suspend fun load(environment: Environment, query: String, arguments: List<String>) {
    val project = environment.project
    val path = if (arguments.isEmpty()) {
      val fileDescriptor: FileChooserDescriptor =
        FileChooserDescriptor(true, false, false, false, false, false)
          .withTitle("Import Chat Thread")
          .withDescription("Choose a previously exported JSON thread file")
          .withExtensionFilter("json")
      // The chooser opens in the same directory that save uses for its default file, found by
      // asking getOutputFile for that default and taking its parent.
      val outputFile = getOutputFile(null, "agent-mode-conversation", ".json")
      val outDir = outputFile.parent
      val root = LocalFileSystem.getInstance().findFileByIoFile(outDir.toFile())
      val result = FileChooser.chooseFile(fileDescriptor, project, root) ?: return
      result.path
    } else {
      OSAgnosticPathUtil.expandUserHome(arguments.first())
    }
    val srcPath = Paths.get(path)
    // Existence is checked on the IO dispatcher, so a missing file produces a clear message
    // instead of an exception from readText.
    if (!withContext(Dispatchers.IO) { srcPath.exists() }) {
      environment.emitQuestionAndAnswer(query, "File not found: $path", Severity.ERROR, false)
      return
    }

    try {
      val json = withContext(Dispatchers.IO) {
        srcPath.readText()
      }

      // The JSON is parsed only to read formatVersion, which defaults to 1 when absent. If parsing
      // fails, the raw text is still passed to importConversationBundle.
      val exportData = try {
        val root = JsonParser.parseString(json).asJsonObject
        val formatVersion = root.get("formatVersion")?.asJsonPrimitive?.asInt ?: 1
        if (formatVersion < 2 && root.has("data")) {
          // TODO: Implement conversion from V1 to V2
          return
        }
        json
      } catch (e: Exception) {
        json
      }

      // A null result from importConversationBundle is reported as a failure. Exceptions from
      // reading or importing are caught by the outer catch.
      val manager = ConversationManager.getInstance(project)

      val conversation = manager.importConversationBundle(exportData)
      if (conversation != null) {
        // The imported thread is not opened here; the message tells the user to open it from the
        // history list.
        val title = conversation.state.value.metadata.title
        environment.emitQuestionAndAnswer(query, "Imported thread '$title'. Please open it from the history list.", Severity.INFO, false)
      } else {
        environment.emitQuestionAndAnswer(query, "Failed to import thread", Severity.ERROR, false)
      }
    } catch (e: Exception) {
      environment.emitQuestionAndAnswer(query, "Failed to import: ${e.message}", Severity.ERROR, false)
    }
  }
}
