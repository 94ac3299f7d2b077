/*
 * Lets the user refine the current transform by typing a follow-up query into a popup balloon,
 * runs that refinement in the background, and records the result in the shared TransformSession.
 * update shows the button only when the active model provider's transform service supports
 * refinement. It enables the button only while the session has no pending jobs and no acceptance.
 * The balloon's submit callback calls doRefineAndUpdateTransformSession, which launches a
 * coroutine, registers its job with the session, and then either appends a new session entry or
 * shows a notification whose retry repeats the same call.
 */
package com.android.studio.ml.bot.diff.actions

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.bot.action.transform.notifyTransformError
import com.android.studio.ml.bot.action.transform.notifyTransformInfo
import com.android.studio.ml.bot.diff.NormalDiffActionButton
import com.android.studio.ml.bot.diff.TransformSession
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.awt.event.MouseEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A [DumbAwareAction] for refining transformation prompts.
 */
class RefinePromptAction(
  private val session: TransformSession,
  private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : DumbAwareAction(SmlBundle.message("sml.studiobot.diff.refinePrompt")), CustomComponentAction {
  /**
   * Puts a NormalDiffActionButton in the toolbar in place of the default action button.
   */
  override fun createCustomComponent(presentation: Presentation, place: String) =
    NormalDiffActionButton(this, presentation, place)

  /**
   * update runs on a background thread; it only reads session state and the model provider.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Shows the action's text label in the toolbar, not just an icon.
    e.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)

    // Checked on every update against whichever provider is active at that moment, so switching
    // providers can change visibility.
    val supported = ModelProvider.activeModelProvider().transformService.supportsFeature(TransformService.Feature.REFINE_TRANSFORMATION)
    // Visible but disabled when refinement is supported and a job is still pending or any change
    // has been accepted.
    e.presentation.isEnabled = supported && !session.hasPendingJobs() && !session.hasAnyAcceptance()
    e.presentation.isVisible = supported
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a file editor or a project there is no coroutine scope or notification target, so
    // the action returns without doing anything.
    val fileEditor = e.getData(PlatformCoreDataKeys.FILE_EDITOR) ?: return
    val project = e.project ?: return

    // A new balloon is built on each invocation; its callback receives the typed query and starts
    // the refinement with this action's session.
    val contextualEditorBalloon = ContextualEditorBalloon.contextualEditorBalloon {
      register(
        SmlBundle.message("sml.studiobot.ask.transform.dialog.title"),
        message = SmlBundle.message("sml.studiobot.ask.transform.refine.dialog.message"),
      ) { userQuery ->
        doRefineAndUpdateTransformSession(e, fileEditor, userQuery, session, project)
      }
    }

    e.inputEvent
      .let {
        // A mouse click anchors the balloon below the click point; any other input event, or none
        // at all, lets the data context decide where it goes.
        when (it) {
          is MouseEvent -> contextualEditorBalloon.show(it.toBalloonDisplayPoint(), Balloon.Position.below)
          else -> contextualEditorBalloon.show(e.dataContext)
        }
      }
  }

  /**
   * Runs refineTransformResult on dispatcher in a scope created from fileEditor, and returns once
   * the job is launched and registered. The retry callbacks below call this again with the same
   * arguments, so each retry starts a separate job and progress indicator.
   */
  internal fun doRefineAndUpdateTransformSession(
    e: AnActionEvent,
    fileEditor: FileEditor,
    userQuery: String,
    session: TransformSession,
    project: Project
  ) {
    val job = fileEditor.createCoroutineScope(dispatcher)
      .launch {
        // The third argument makes the progress indicator cancellable; the block's Result value
        // drives the onSuccess and onFailure branches.
        withBackgroundProgress(
          project,
          SmlBundle.message("sml.studiobot.ask.transform.progress.message"),
          true
        ) { refineTransformResult(userQuery, session) }
          .onSuccess { transformResult ->
            if (transformResult.modifiedFiles.isEmpty()) {
              // If the transformation was identity, show information
              logger<CoroutineScope>().warn("Gemini returned the identity transformation.")
              // An empty modifiedFiles list means the model changed nothing, so no entry is added
              // and the user is offered a retry with the same query.
              notifyTransformInfo(project, actionText, "sml.studiobot.transform.empty") {
                doRefineAndUpdateTransformSession(e, fileEditor, userQuery, session, project)
              }
            } else {
              // Add a session entry for this transformation
              session.appendFromCurrentPosition(
                TransformSession.Entry.fromResult(
                  project,
                  transformResult,
                  session.sessionEntryCallback()
                )
              )
            }
          }
          .onFailure { exception ->
            logger<CoroutineScope>().warn(
              "Gemini failed to return a valid transformation!",
              exception.takeIf { !ApplicationManager.getApplication().isUnitTestMode }
            )
            // In unit test mode the exception is dropped from the log call above, but it is still
            // passed to the error notification.
            notifyTransformError(project, actionText, "sml.studiobot.transform.error", exception) {
              doRefineAndUpdateTransformSession(e, fileEditor, userQuery, session, project)
            }
          }
      }

    // Registered right after launch, so update methods that check hasPendingJobs can see the
    // running refinement.
    session.addPendingJob(job)
  }

  /**
   * Used as the notification's action name; it throws if the action was created without template
   * text.
   */
  internal val actionText: String get() = templateText ?: error("Template text must be set!")
}
