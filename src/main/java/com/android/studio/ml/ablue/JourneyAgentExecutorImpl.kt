/*
 * Starts a Journey run by submitting a chat query that opens a new conversation in the tool
 * window. execute drops empty action lists; otherwise a coroutine in the caller's scope builds the
 * query text, switches to mainDispatcher to submit it, and inspects the result. The user is
 * notified only when the request was not submitted because no model was available. The dispatcher
 * and the service lookup are constructor parameters, so other implementations can be supplied in
 * place of Dispatchers.Main and the project service.
 */
package com.android.studio.ml.ablue

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.journeys.run.JourneyAgentExecutor
import com.google.aiplugin.agents.projectRelativePath
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.google.studiobot.ui.api.FailureReason
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JourneyAgentExecutorImpl(
  private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
  private val chatInteractionServiceProvider: (Project) -> ChatInteractionService = { project ->
    ChatInteractionService.getInstance(project)
  },
) : JourneyAgentExecutor {
  override fun execute(
    project: Project,
    scope: CoroutineScope,
    actions: List<String>,
    virtualFile: VirtualFile?,
    launchApp: Boolean,
  ) {
    // Returns without launching anything, even when virtualFile is given.
    if (actions.isEmpty()) return
    runV2Agent(project, scope, actions, virtualFile, launchApp)
  }

  private fun runV2Agent(
    project: Project,
    coroutineScope: CoroutineScope,
    actions: List<String>,
    virtualFile: VirtualFile?,
    launchApp: Boolean,
  ) {
    coroutineScope.launch {
      // With a file, the query names its project-relative path and leaves the actions out.
      // Otherwise each action becomes a bullet; ["Open app", "Tap Login"] yields the header, then
      // "- Open app" and "- Tap Login".
      val queryString = buildString {
        if (virtualFile != null) {
          appendLine("Run the Journey defined in ${projectRelativePath(virtualFile, project)}.")
        } else {
          appendLine("Run the Journey containing the following actions:")
          actions.forEach { appendLine("- $it") }
        }
        // Same wording as the configuration's no-launch instruction, sent here as part of the user
        // query.
        if (!launchApp) {
          appendLine()
          appendLine(
            "Perform the actions on the current running app on the device. DO NOT BUILD OR RUN ANY APPS."
          )
        }
      }
      val chatService = chatInteractionServiceProvider(project)
      // Only the submission runs on mainDispatcher. The coroutine returns to its launched context
      // to handle the result.
      val result =
        withContext(mainDispatcher) {
          chatService.submitQueryInToolWindow(
            text = queryString,
            target =
              ConversationTarget.NewConversation(
                AgentConfigurations.customAgent(
                  builtInTools = ToolSetId.defaultAgentToolList + ToolSetId.RUN_JOURNEY,
                )
              ),
          )
        }
      // A submitted result, and any other failure reason, leads to no action here.
      if (result is ChatInToolWindowResult.RequestNotSubmitted) {
        when (result.reason) {
          FailureReason.NO_MODELS_AVAILABLE ->
            showErrorNotification(
              project,
              StudioGeminiBundle.message("journeys.agent.no.model.error.title"),
              StudioGeminiBundle.message("journeys.agent.no.model.error.description"),
            )
          else -> {}
        }
      }
    }
  }

  private fun showErrorNotification(
    project: Project,
    title: String,
    description: String,
  ) {
    // If no "Gemini" notification group is registered, this returns silently and shows nothing.
    val notificationGroup =
      NotificationGroupManager.getInstance().getNotificationGroup("Gemini") ?: return
    val notification = notificationGroup.createNotification(title, description, NotificationType.ERROR)
    notification?.notify(project)
  }
}
