/*
 * Opens a floating balloon over the editor where the user types a request, turns that text into a
 * custom transform request and runs it through the inherited retryable transform flow. Subclasses
 * supply the balloon's title and placeholder and may preset a slash command. actionPerformed
 * gathers everything the balloon needs before showing it, then registers a callback that only runs
 * when the user submits a query.
 */
package com.android.studio.ml.bot.action.transform

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.transform.TransformSlashCommand
import com.android.studio.ml.transform.TransformSlashCommandParser
import com.intellij.DynamicBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.CoroutineDispatcher

@Suppress("UnstableApiUsage")
@StabilityInferred(parameters = 0)
abstract class ContextualBalloonTransformAction(
  dispatcher: CoroutineDispatcher,
  botDiffLauncher: BotDiffLauncher,
  protected val bundle: DynamicBundle,
) : RetryableTransformAction(dispatcher, botDiffLauncher) {

  @get:RequiresEdt abstract val balloonTitle: String

  @get:RequiresEdt
  abstract val balloonPlaceholderText: String

  open val defaultSlashCommand: TransformSlashCommand?
    get() = null

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = getEditor(e) ?: return
    // Both getters require the event thread, so they are read here rather than inside the submit
    // callback.
    val title = balloonTitle
    val placeHolderText = balloonPlaceholderText
    val transformService = ModelProvider.activeModelProvider().transformService
    // Slash commands are offered only when the active transform service reports the feature;
    // otherwise the balloon and parser get an empty list.
    val slashCommands =
      when (transformService.supportsFeature(TransformService.Feature.SLASH_COMMAND)) {
        true -> transformService.slashCommands(project)
        false -> emptyList()
      }

    // With the diff editor viewer enabled the balloon shows no comment; otherwise it shows the
    // bundle's disclaimer text.
    val comment =
      when (StudioBotFlags.getInstance().isTransformSessionDiffEditorViewerEnabled) {
        true -> ""
        false -> bundle.getMessage("sml.studiobot.ask.transform.dialog.disclaimer")
      }

    ContextualEditorBalloon.contextualEditorBalloon(comment) {
        register(
          title = title,
          placeHolderText = placeHolderText,
          slashCommands = slashCommands,
          defaultSlashCommand = defaultSlashCommand,
        ) { userQuery ->
          val slashCommandParser = TransformSlashCommandParser(slashCommands)
          // The query is sent unchanged, together with the editor's file context, and the parser
          // derives the task from it using the same command list the balloon offered.
          val req =
            TransformRequest.CustomTransform(
              userQuery = userQuery,
              relevantFiles = listOf(fileContext(editor as EditorEx)),
              task = slashCommandParser.parse(userQuery),
            )
          // Reuses the event captured when the balloon opened, not a new one made at submit time.
          doTransformAndShowResults(e, editor, req, project)
        }
      }
      .show(e.dataContext)
  }
}
