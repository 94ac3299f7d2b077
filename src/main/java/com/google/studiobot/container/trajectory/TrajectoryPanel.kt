package com.google.studiobot.container.trajectory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.google.studiobot.controller.TrajectoryTimelineController
import com.google.studiobot.ui.trajectory.TrajectoryUi
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import javax.swing.JPanel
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
  project: Project,
  parentDisposable: Disposable,
  controllerId: String = "TOOL_WINDOW",
  conversationId: String? = null,
) : JPanel(BorderLayout()) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  val controller = TrajectoryTimelineController(project, scope, controllerId = controllerId, initialConversationId = conversationId)

  init {
    Disposer.register(parentDisposable) {
      controller.dispose()
      scope.cancel()
    }
    add(JewelComposePanel { Screen(controller) }, BorderLayout.CENTER)
  }

  companion object {
    /** The screen of [controller]'s state, handing what the user does back to it. */
    @Composable
    fun Screen(controller: TrajectoryTimelineController) {
      val state by controller.uiState.collectAsState()
      TrajectoryUi(
        state = state,
        toolPresenterStore = controller.toolPresenterStore,
        onEvent = controller::handleEvent,
        // The agent changes drawer is not in the build yet, so the slot stays empty.
        changesDrawer = {},
      )
    }
  }
}
