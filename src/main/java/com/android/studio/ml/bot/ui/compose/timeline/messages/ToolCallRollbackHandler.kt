/*
 * Rolls project files back to a named local history label after a tool call, and tells the UI
 * whether that action may be offered. performRollback checks in this order: the feature flag and a
 * non-null name, then the label lookup, then a yes/no dialog, and only then calls executeRevert,
 * which reverts and shows a notification. A missing label, a cancellation, a success and a caught
 * failure each log a ToolCallRollbackEvent through MetricsReporter.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.ToolCallRollbackEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.history.BotLocalHistoryService
import com.intellij.history.Label
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.ui.MessageDialogBuilder

/**
 * Handles the rollback of local history labels if it exists
 */
class ToolCallRollbackHandler(
  private val studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance(),
  private val localHistoryService: BotLocalHistoryService? = null
) {
  /**
   * Performs the rollback of files to the specified history label.
   *
   * @param project The current [Project].
   * @param historyLabelName The name of the local history label to roll back to.
   */
  fun performRollback(project: Project, historyLabelName: String?) {
    // This early return logs nothing.
    if (historyLabelName == null || !studioBotFlags.isRenderToolRollbackEnabled) {
      return
    }

    // An injected service takes precedence; otherwise the project's own instance is looked up on
    // each call.
    val service = localHistoryService ?: BotLocalHistoryService.getInstance(project)

    val label = service.findLabel(historyLabelName)
    if (label == null) {
      logRollbackEvent(
        outcome = ToolCallRollbackEvent.Outcome.FAILED,
        failureReason = ToolCallRollbackEvent.FailureReason.LABEL_NOT_FOUND,
      )
      return
    }

    val confirmRollback =
      MessageDialogBuilder.yesNo(
          title = SmlBundle.message("sml.studiobot.timeline.agent.tool.rollback.confirmation.title"),
          message = SmlBundle.message("sml.studiobot.timeline.agent.tool.rollback.confirmation.message"),
        )
        .ask(project)
    // Declining logs CANCELLED with no failure reason, and the files are left untouched.
    if (!confirmRollback) {
      logRollbackEvent(ToolCallRollbackEvent.Outcome.CANCELLED)
      return
    }

    executeRevert(project, label)
  }

  private fun executeRevert(project: Project, label: Label) {
    try {
      // A null project directory throws here, and the catch below turns that into an error
      // notification and a FAILED event with UNKNOWN_FAILURE_REASON.
      val projectDir = project.guessProjectDir()!!
      label.revert(project, projectDir)

      showNotification(
        project = project,
        titleKey = "sml.studiobot.timeline.agent.tool.rollback.success.title",
        messageKey = "sml.studiobot.timeline.agent.tool.rollback.success.message",
        type = NotificationType.INFORMATION,
      )
      // Reached only if both the revert and the success notification returned without throwing.
      logRollbackEvent(ToolCallRollbackEvent.Outcome.SUCCESS)
    } catch (e: Exception) {
      showNotification(
        project = project,
        titleKey = "sml.studiobot.timeline.agent.tool.rollback.failure.title",
        messageKey = "sml.studiobot.timeline.agent.tool.rollback.failure.message",
        type = NotificationType.ERROR,
      )
      // NullPointerException is itself a RuntimeException, so it must be tested first. For
      // example, the !! above maps to UNKNOWN_FAILURE_REASON, while an IllegalStateException maps
      // to REFLECTION_ERROR.
      val failureReason =
        when (e) {
          is NullPointerException -> ToolCallRollbackEvent.FailureReason.UNKNOWN_FAILURE_REASON
          is RuntimeException -> ToolCallRollbackEvent.FailureReason.REFLECTION_ERROR
          else -> ToolCallRollbackEvent.FailureReason.UNKNOWN_FAILURE_REASON
        }
      logRollbackEvent(ToolCallRollbackEvent.Outcome.FAILED, failureReason)
    }
  }

  private fun showNotification(
    project: Project,
    titleKey: String,
    messageKey: String,
    type: NotificationType,
  ) {
    // Both keys are resolved through SmlBundle, and the notification is posted to the fixed group
    // for this project.
    NotificationGroupManager.getInstance()
      .getNotificationGroup("com.google.tools.intellij.aiplugin.design")
      .createNotification(SmlBundle.message(titleKey), SmlBundle.message(messageKey), type)
      .notify(project)
  }

  private fun logRollbackEvent(
    outcome: ToolCallRollbackEvent.Outcome,
    failureReason: ToolCallRollbackEvent.FailureReason? = null,
  ) {
    MetricsReporter.getInstance()
      .logRollbackToolCallEvent(
        ToolCallRollbackEvent(outcome = outcome, failureReason = failureReason)
      )
  }

  /**
   * Checks if the UI should show the "Rollback" action.
   */
  fun canShowRollbackAction(project: Project, labelName: String?): Boolean {
    // This reads the global flag and the project's service directly, not the constructor
    // arguments, and it runs a label lookup on every call.
    return StudioBotFlags.getInstance().isRenderToolRollbackEnabled &&
           labelName != null &&
           BotLocalHistoryService.getInstance(project).findLabel(labelName) != null
  }
}
