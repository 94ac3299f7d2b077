/*
 * Resolves slash-command queries and supplies the built-in commands that the conversation layer
 * runs against an Environment. A query that begins with "/" is split into a command name and
 * shell-style arguments. The name is looked up in one shared list that the companion object builds
 * once: the built-in commands come first, followed by commands from providers registered on the
 * extension point. The command bodies hand off to companion helpers that either run a tool
 * directly, compress the trajectory, or print chat diagnostics. Each helper reports its outcome
 * through the environment's emit methods.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.compression.ContextCompression
import com.google.studiobot.agentsdk.compression.ContextCompressionSettings
import com.google.studiobot.agentsdk.compression.CustomContextCompressionSettings
import com.google.studiobot.agentsdk.trajectory.CompressionStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.execution.ParametersListUtil
import java.util.ResourceBundle

interface SlashCommandProvider {
  fun getCommands(internalMode: Boolean = false): List<AbstractSlashCommand>

  companion object {

    // Everything after the first whitespace character is treated as arguments, so "/compress --old
    // \"be brief\"" yields ["--old", "be brief"]. A query with no whitespace passes an empty
    // string to the parser.
    fun getArguments(text: String): List<String> {
      // Find the string containing the arguments by skipping the prefix
      val argumentStart = text.indexOfFirst { it.isWhitespace() }
      val argumentString =
        if (argumentStart != -1) text.substring(argumentStart + 1).trim() else ""

      // Parse the parameters, including quoted ones that can contain spaces
      return ParametersListUtil.parse(argumentString)
    }

    fun isLocallyHandledSlashCommand(query: String): Boolean {
      // Unknown commands and queries without a leading slash give null here, so they count as not
      // locally handled.
      return findCommandFromQuery(query)?.modelCommand == false
    }

    fun findCommandFromQuery(query: String): AbstractSlashCommand? {
      if (!query.startsWith("/")) return null
      // Only a space ends the name: "/help foo" gives "help", and "/help" with no space also gives
      // "help".
      val actionName = query.removePrefix("/").substringBefore(" ")
      return findCommand(actionName)
    }

    fun findCommand(name: String): AbstractSlashCommand? {
      // The primary name must match exactly, but aliases ignore case. The first match in list
      // order wins, so a built-in shadows an extension command that uses the same name.
      return commands.find { it.name == name || it.aliases.any { a -> a.equals(name, true) } }
    }

    fun getAllCommands(): List<AbstractSlashCommand> {
      return commands
    }

    suspend fun invoke(environment: Environment, query: String) {
      val tools = environment.tools
      environment.emitQuestion(query)

      // If "invoke" is absent, substringAfter returns the whole query, and the parser receives
      // that instead.
      val invokeCommand = query.substringAfter("invoke").trim()
      try {
        // A failed cast lands in the catch below and is reported as an error answer like any parse
        // failure.
        val impl = environment as EnvironmentImpl
        val (tool, args) = CallParser(invokeCommand, tools).parse()

        // Step edits refresh the trajectory, and status transitions are re-dispatched as events
        // tagged with this trajectory's id.
        val toolStep =
          MutableToolCallStepImpl(
            tool.name,
            args,
            id = impl.trajectory.newStepId(),
            modifiableOnlyInEditMode = false,
            onStepChanged = { _ -> impl.trajectory.notifyStepChanged() },
            onStatusChanged = { step, old, status ->
              impl.eventDispatcher.invoke(
                ConversationEvent.ToolCallStatusChanged(impl.trajectory.id, step, old, status)
              )
            },
          )
        // The step is added before it is handled, so the trajectory already holds it while the
        // tool runs.
        impl.addTrajectoryStep(toolStep)
        impl.handleToolCall(toolStep)
      } catch (e: Exception) {
        environment.emitAnswer(e.message ?: "Unknown error", Severity.ERROR)
      }
    }

    // Flags are recognised only before the first non-flag argument. For ["--old", "x"],
    // compressOld becomes true and the instructions become "x", which is then rejected. For
    // ["--v", "keep", "--old"], the instruction text is "--v keep --old".
    suspend fun compress(environment: Environment, query: String, arguments: List<String>) {
      var compressOld = false
      val instructions = StringBuilder()
      var isCheckingForFlags = true

      for (arg in arguments) {
        if (isCheckingForFlags) {
          if (arg == "--old") {
            compressOld = true
            continue
          } else if (!arg.startsWith("--")) {
            // Stop checking for flags once we reach the first non-flag argument.
            isCheckingForFlags = false
          }
        }
        // Arguments are rejoined with single spaces, so quoting from the original query is lost.
        if (instructions.isNotEmpty()) {
          instructions.append(" ")
        }
        instructions.append(arg)
      }

      if (compressOld && instructions.isNotEmpty()) {
        environment.emitAnswer(
          "Instructions cannot be provided when using the --old flag.",
          Severity.ERROR,
        )
        return
      }

      val trajectory = environment.trajectory
      val model = environment.getModel()

      if (model == null) {
        environment.emitAnswer(
          "Could not find the active model to perform compression.",
          Severity.ERROR,
        )
        return
      }

      val compressionService =
        ContextCompression(
          ContextCompressionSettings.getInstance(),
          environment.stepIdProvider(),
        )

      // With --old, null is passed in place of custom settings. Otherwise the prefix is
      // summarized, and blank instructions become null rather than an empty string.
      val settings =
        if (compressOld) {
          null
        } else {
          CustomContextCompressionSettings(
            summarizePrefix = true,
            0,
            0L,
            0,
            customInstructions = instructions.toString().ifBlank { null },
          )
        }

      try {
        val result =
          compressionService.getCompressionSummary(
            environment.project,
            trajectory,
            model,
            true,
            settings,
          )
        // A null result is shown as an informational note, not an error. A result without a step
        // adds nothing to the trajectory.
        if (result != null) {
          result.step?.let { environment.addTrajectoryStep(it) }
          environment.emitQuestionAndAnswer(query, result.toString(), Severity.INFO)
        } else {
          environment.emitQuestionAndAnswer(
            query,
            "Context is already compressed or doesn't need compression.",
            Severity.INFO,
          )
        }
      } catch (e: Exception) {
        // A null exception message prints as "null" inside this text.
        environment.emitQuestionAndAnswer(query, "Failed to compress context: ${e.message}", Severity.ERROR)
      }
    }

    fun showDebugInfo(environment: Environment) {
      val chatId = environment.trajectory.id
      val sessionStorageLocation = environment.context.rootSessionStorage.root
      val persistenceLocation = environment.project.getConversationStorage(environment.runtimeEnvironment.conversationStoragePathProvider).resolve(chatId)
      val stepCount = environment.trajectory.steps.size
      val lastCompression = environment.trajectory.steps.indexOfLast { it is CompressionStep }
      // This counts the steps after the most recent compression. With 10 steps and the last
      // compression at index 6, it gives 3. With no compression, the line is omitted.
      val stepsSinceLastCompression = if (lastCompression == -1) null else (stepCount - lastCompression - 1)
      environment.emitQuestionAndAnswer(
        "/debug",
        buildString {
          appendLine("Chat Info:")
          appendLine("- **ID**: $chatId")
          appendLine("- **Step Count**: $stepCount")
          appendLine("- **Tool Call Count**: ${environment.trajectory.steps.count { it is ToolCallStep}}")
          appendLine("- **Compression Step Count**: ${environment.trajectory.steps.count { it is CompressionStep}}")
          if (stepsSinceLastCompression != null)
            appendLine("- **Last Compression Step**: $stepsSinceLastCompression ago")
          appendLine("- **Chat storage**:  [$sessionStorageLocation]($sessionStorageLocation)")
          appendLine("- **Persistence Location**: [$persistenceLocation]($persistenceLocation)")
        },
        Severity.INFO
      )
    }

    // This must be declared before commands, because Kotlin initialises companion properties in
    // order and commands reads it.
    private val EP_NAME: ExtensionPointName<SlashCommandProvider> =
      ExtensionPointName("com.google.studiobot.agentsdk.commandProvider")

    // The list is computed once, when the companion object is first initialised. Extensions
    // registered afterwards are not picked up. Each provider is told whether the application runs
    // in internal mode.
    private val commands: List<AbstractSlashCommand> = listOf(
      object: AbstractSlashCommand(
        name = "help",
        description = "This message",
        takeArgument = false,
        argumentHint = "[command]",
        aliases = listOf("?")
      ) {
        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          // The parsed arguments are passed on so the help text can be narrowed to a named
          // command.
          environment.emitQuestionAndAnswer(query, SlashCommandsInterpreter.helpMessage(arguments), Severity.INFO)
        }
      },
      object : AbstractSlashCommand(
        name = "clear",
        description = "Clears history",
        modelCommand = true,
        takeArgument = false,
      ) {
        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          // Unlike help, this is marked as a model command, so isLocallyHandledSlashCommand
          // returns false for it.
          environment.clearTrajectory()
        }
      },
      object : AbstractSlashCommand(
        name = "invoke",
        description = "Invoke tool",
        argumentHint = "<tool_name(argName=value,...)>",
      ) {
        // The command is hidden outside internal mode, but findCommand still resolves it by name.
        init { isHidden = !ApplicationManager.getApplication().isInternal }

        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          invoke(environment, query)
        }
      },
      object : AbstractSlashCommand(
        name = "compress",
        description = "Compresses the conversation history. Use --old to only compress older messages (the default automatic behavior).",
        takeArgument = true,
        argumentHint = "[--old] [instructions]",
      ) {
        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          compress(environment, query, arguments)
        }
      },
      object : AbstractSlashCommand(
        name = "debug",
        description = "Show some debug information",
        argumentHint = "",
      ) {
        // The command is hidden the same way as invoke, but it remains reachable through
        // findCommand.
        init { isHidden = !ApplicationManager.getApplication().isInternal }

        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          showDebugInfo(environment)
        }
      },
      object : AbstractSlashCommand(
        name = "plan",
        description = "The following request should use \"planning mode\", create a plan and get confirmation before proceeding.",
        takeArgument = false,
        argumentHint = "[request]",
        visibleInInputBox = true,
      ) {
        override suspend fun validate(environment: Environment, query: String, arguments: List<String>): Boolean {
          // An empty request is refused with a warning taken from the message bundle, and
          // returning false tells the caller not to proceed.
          if (arguments.isEmpty()) {
            val message = ResourceBundle.getBundle("messages.V2Bundle").getString("sml.studiobot.v2.trajectory.plan.emptyRequest")
            environment.emitQuestionAndAnswer(query, message, Severity.WARNING)
            return false
          }
          return true
        }

        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
          // Nothing to perform locally.
        }
      },
    ) + EP_NAME.extensionList.flatMap { it.getCommands(ApplicationManager.getApplication().isInternal) }
  }
}
