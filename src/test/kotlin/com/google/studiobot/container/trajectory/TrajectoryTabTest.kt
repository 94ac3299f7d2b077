/*
 * Checks that CreateNewConversationInNewTab opens a TrajectoryFileEditor on a new conversation,
 * apart from the tool window's. The window's controller first answers a query, then the test polls
 * the selected editor until it is a trajectory editor and checks its virtual file. The tab's own
 * controller is then driven through a query and an answer, and only that query may appear in its
 * timeline before the tab is closed.
 */
package com.google.studiobot.container.trajectory

import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.awaitTimeline
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.withController
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** A conversation in an editor tab of its own (NewTrajectoryTabAction), beside the tool window's. */
class TrajectoryTabTest {
  @Test
  fun `a new conversation opens in an editor tab and is answered there`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        withController(project, server) { controller ->
          val inWindow = controller.awaitTimeline { it.selectedConversationId != null }.selectedConversationId
          controller.handleEvent(TrajectoryEvent.SubmitQuery("reply: in the window"))
          // A finished run with a model footer marks the answer as complete.
          controller.awaitTimeline { !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }

          controller.handleEvent(TrajectoryEvent.CreateNewConversationInNewTab)
          val editors = FileEditorManager.getInstance(project)
          val tab = withTimeout(30.seconds) {
            var editor = editors.selectedEditor
            // Polls every 50 ms until the selected editor is the trajectory editor; the 30-second
            // timeout fails the test otherwise.
            while (editor !is TrajectoryFileEditor) { delay(50); editor = editors.selectedEditor }
            editor
          }
          // The tab's file belongs to a file system whose protocol is trajectory.
          assertEquals("trajectory", tab.file.fileSystem.protocol)
          assertNotEquals(inWindow, tab.file.conversationId)

          val tabController = tab.panel.controller
          // The tab's controller must select the tab's conversation before the query is sent to
          // it.
          tabController.awaitTimeline { it.selectedConversationId == tab.file.conversationId }
          tabController.handleEvent(TrajectoryEvent.SubmitQuery("reply: in the tab"))
          val answered = tabController.awaitTimeline { !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }
          // Only the tab's query appears, so the window's conversation did not leak into the tab.
          assertEquals(listOf("reply: in the tab"), answered.items.filterIsInstance<TimelineItemUiState.UserQuery>().map { it.text })

          // Closed so the editor does not outlive the test project.
          editors.closeFile(tab.file)
        }
      }
    }
  }
}
