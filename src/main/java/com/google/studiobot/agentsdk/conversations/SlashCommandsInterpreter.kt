package com.google.studiobot.agentsdk.conversations

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SlashCommandsInterpreter {
    /** When true, the interpreter will run slash actions that are marked as experimental. */
    var includeExperimentalTools: Boolean =
        StudioBotFlags.getInstance().areExperimentalSlashActionsEnabled()

    /**
     * Executes any requested slash commands issued in [text] within the current session
     * contained by [runtimeEnvironment].
     *
     * @return true if the [text] was handled as a slash command, otherwise false.
     */
    suspend fun handle(
        text: String,
        trajectory: TrajectoryImpl,
        context: InvocationContext,
        toolCallProcessor: ToolCallProcessorImpl,
        runtimeEnvironment: AgentEnvironment,
    ): Boolean {
        val command = SlashCommandProvider.findCommandFromQuery(text) ?: return false
        val arguments = SlashCommandProvider.getArguments(text)

        val environment =
            EnvironmentImpl(trajectory, context, toolCallProcessor, runtimeEnvironment)

        // Validate the client has included the required information.
        if (!command.validate(environment, text, arguments)) {
            // Validation has failed. Commands are responsible for writing any validation errors
            // directly to the user.
            return true
        }

        // Model commands are not handled as slash commands.
        if (command.modelCommand) return false

        // Experimental slash commands are not supported.
        if (!includeExperimentalTools && command.isExperimental) {
            val fallback =
                "Unrecognized command `/${command.name}`." +
                    "\nQuestions beginning with a slash are interpreted as local commands." +
                    "\nSupported commands:\n${helpMessage(emptyList())}"
            // An empty filter lists every non-hidden command in the fallback help.
            environment.emitQuestionAndAnswer(
                text,
                fallback,
                Severity.ERROR,
            )
            return true
        }

        try {
            context.eventDispatcher(ConversationEvent.SlashCommandStarted(trajectory.id))
            context.eventDispatcher(
                ConversationEvent.SlashCommandInvoked(trajectory.id, command)
            )
            if (command.requiresEdt) {
                val dispatcher = Dispatchers.EDT
                withContext(dispatcher) { command.perform(environment, text, arguments) }
            } else {
                // Run in current pool.
                command.perform(environment, text, arguments)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a command
            // error. It must precede the Exception catch because CancellationException is an
            // Exception.
            throw e
        } catch (e: Exception) {
            // A null message falls back to toString, which also names the exception class.
            val message = e.message ?: e.toString()
            environment.emitQuestionAndAnswer(
                text,
                message,
                Severity.ERROR,
            )
        } finally {
            // Runs even on failure or cancellation, so every SlashCommandStarted is paired with a
            // finished event.
            context.eventDispatcher(ConversationEvent.SlashCommandFinished(trajectory.id))
        }
        return true
    }

    /** Returns markdown for showing a help message for [arguments] slash commands. */
    fun helpMessage(arguments: List<String>): String {
        // Reads the flag directly, not includeExperimentalTools, so changing that property does
        // not change the help listing.
        val experimentalActionsEnabled =
            StudioBotFlags.getInstance().areExperimentalSlashActionsEnabled()
        val actions =
            SlashCommandProvider.getAllCommands().filterNot {
                !experimentalActionsEnabled && it.isExperimental
            }
        // Strips a leading slash, so "/help" and "help" both match by name. Aliases are not
        // matched.
        val filters = arguments.map { it.removePrefix("/") }
        return buildString {
                actions.forEach { action ->
                    if ((filters.isEmpty() && action.hidden) || filters.isNotEmpty() && action.name !in filters) {
                        // Skip hidden actions unless specific actions are requested by name.
                        return@forEach
                    }
                    // For example, name "help" with alias "h" gives "`/help`, `/h`".
                    listOf(action.name)
                        .plus(action.aliases)
                        .joinTo(buffer = this, separator = ", ", transform = { "`/$it`" })
                    action.parameters.also { if (it.isNotEmpty()) append(" *${it}*") }
                    // Two trailing spaces force a markdown line break before the description.
                    appendLine("  ")
                    appendLine(action.description).appendLine()
                }
            }
            .trim()
    }
}
