package com.google.studiobot.container.trajectory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.studiobot.controller.TrajectoryTimelineController
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.trajectory.TrajectoryUi
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.jetbrains.jewel.bridge.JewelComposePanel

/**
 * The trajectory UI in Swing: a [TrajectoryTimelineController] for [project] (showing
 * [conversationId], if given) that lives until [parentDisposable] is disposed, and its screen.
 */
class TrajectoryPanel(
  private val project: Project,
  parentDisposable: Disposable,
  controllerId: String = "TOOL_WINDOW",
  conversationId: String? = null,
) : JPanel(BorderLayout()) {
  // Named after the controller, so that the request bus tells a tab's view from the tool window's.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(controllerId))

  val controller = TrajectoryTimelineController(project, scope, controllerId = controllerId, initialConversationId = conversationId)

  init {
    Disposer.register(parentDisposable) {
      controller.dispose()
      scope.cancel()
    }
    add(JewelComposePanel { Screen(controller, ::handleEvent) }, BorderLayout.CENTER)
  }

  /** The screens' events; the onboarding and context approval ones, which the controller leaves to its container, are handled here. */
  fun handleEvent(event: TrajectoryEvent) {
    when (event) {
      is TrajectoryEvent.OnboardingAction ->
        if (event.actionId == OnboardingUiState.StudioModels.Action.LOGIN.id) Authenticator.current().logIn()
        else ShowSettingsUtil.getInstance().showSettingsDialog(project, "Gemini")
      TrajectoryEvent.ContextSharingApproved -> StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.AlwaysShare)
      TrajectoryEvent.CancelOnboarding -> ToolWindowManager.getInstance(project).getToolWindow("StudioBot")?.hide()
      else -> controller.handleEvent(event)
    }
  }

  companion object {
    /** The screen of [controller]'s state, handing what the user does back to it. */
    @Composable
    fun Screen(controller: TrajectoryTimelineController, onEvent: (TrajectoryEvent) -> Unit = controller::handleEvent) {
      val state by controller.uiState.collectAsState()
      TrajectoryUi(
        state = state,
        toolPresenterStore = controller.toolPresenterStore,
        onEvent = onEvent,
        // The agent changes drawer is not in the build yet, so the slot stays empty.
        changesDrawer = {},
      )
    }
  }
}
