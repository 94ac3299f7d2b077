/*
 * Drives a planning conversation through the timeline controller against a local ModelServer. The
 * test writes the plan into the conversation's artifact folder and submits a /plan query. It then
 * waits on uiState for the planning banner and sends each chosen action back as a
 * TrajectoryEvent.Banner carrying the banner's id. The editor's commenting session holds the
 * comment until Proceed sends it with the next query. A second plan turn is dismissed.
 */
package com.google.studiobot.controller.planning

import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.controller.TrajectoryTimelineController
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.awaitTimeline
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.withController
import com.google.studiobot.controller.planning.editor.MarkdownArtifactCommentingSessionEditor
import com.google.studiobot.ui.BannerEvent
import com.google.studiobot.ui.BannerUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.intellij.openapi.fileEditor.FileEditorManager
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Planning mode v2: a plan written in a /plan turn is offered for review, commented on, and proceeded with or dismissed. */
class PlanningV2Test {
  @Test
  fun `a plan written during a plan turn is reviewed, commented, proceeded with or dismissed`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        withController(project, server) { controller ->
          val id = controller.awaitTimeline { it.selectedConversationId != null }.selectedConversationId!!
          // The planner writes the plan into the conversation's artifact folder during its turn.
          val planText = "# Plan\n\n1. Add a Greeter class\n2. Call it from main\n"
          // The plan path depends on the conversation id, so the id is awaited first. The file is
          // written before the query is submitted, so it already exists when the /plan turn ends.
          val planPath = ArtifactDirectory.getArtifactDirectoryPath(project, id).resolve(Artifact.IMPLEMENTATION_PLAN.fileName)
          // The artifact folder may not exist yet, and Files.writeString would then throw
          // NoSuchFileException.
          Files.createDirectories(planPath.parent)
          Files.writeString(planPath, planText)
          controller.handleEvent(TrajectoryEvent.SubmitQuery("/plan reply: The plan is ready."))
          val banner = controller.awaitBanner()
          assertEquals(listOf("Review plan", "Proceed", "Dismiss"), banner.actions.map { it.label })

          controller.handleEvent(TrajectoryEvent.Banner(BannerEvent.ActionClicked(banner.id, PlanningBannerController.ACTION_OPEN)))
          val editors = FileEditorManager.getInstance(project)
          // Polls every 50 ms until exactly one file is selected and that file is the plan.
          // singleOrNull gives null for zero or several files, which keeps the loop going.
          withTimeout(30.seconds) { while (editors.selectedFiles.singleOrNull()?.name != Artifact.IMPLEMENTATION_PLAN.fileName) delay(50) }

          // The user comments on a line of the plan in its editor, then proceeds.
          val session = MarkdownArtifactCommentingSessionEditor.getInstance().getSession(editors.selectedFiles.single())!!
          session.setFileContents(planText)
          val step = "Call it from main"
          // Worked example: the step starts at offset 34 of planText, so the comment covers 34
          // until 51, the 17 characters of the step. Setting the session's contents to planText
          // first keeps these offsets valid.
          session.addComment("Only in debug builds", planText.indexOf(step).let { it until it + step.length })
          controller.handleEvent(TrajectoryEvent.Banner(BannerEvent.ActionClicked(banner.id, PlanningBannerController.ACTION_PROCEED)))

          // The two user queries are the /plan query and the one that Proceed sends.
          val timeline = controller.awaitTimeline { t -> !t.isConversationRunning && t.items.filterIsInstance<TimelineItemUiState.UserQuery>().size == 2 }
          val proceed = timeline.items.filterIsInstance<TimelineItemUiState.UserQuery>().last()
          assertEquals("Proceed with the approved implementation plan.", proceed.text)
          assertEquals(Artifact.IMPLEMENTATION_PLAN.fileName, proceed.comments.single().fileName)
          assertEquals(1, proceed.comments.single().comments.size)
          // The comment went out with the proceed query, and the session's pending comments are
          // empty afterwards.
          assertEquals(emptyList<Any>(), session.pendingComments.value.comments)
          controller.awaitNoBanner()

          // Another plan turn offers the plan again; Dismiss leaves planning mode.
          controller.handleEvent(TrajectoryEvent.SubmitQuery("/plan reply: The plan is revised."))
          // The banner is fetched again after the new turn rather than reusing the earlier id.
          controller.handleEvent(TrajectoryEvent.Banner(BannerEvent.ActionClicked(controller.awaitBanner().id, PlanningBannerController.ACTION_DISMISS)))
          controller.awaitNoBanner()
        }
      }
    }
  }

  /**
   * States that are not Timeline give null, and == true makes them fail the predicate. So only a
   * timeline without the planning banner ends the wait, and withTimeout throws after 30 seconds.
   */
  private suspend fun TrajectoryTimelineController.awaitNoBanner() =
    withTimeout(30.seconds) { uiState.first { state -> (state as? TrajectoryUiState.Timeline)?.banners?.none { it.id == PlanningBannerController.BANNER_ID } == true } }

  private suspend fun TrajectoryTimelineController.awaitBanner(): BannerUiState =
    withTimeout(30.seconds) {
      // mapNotNull drops non-timeline states and timelines that lack the planning banner. first
      // then returns the first planning banner that appears.
      uiState.mapNotNull { state -> (state as? TrajectoryUiState.Timeline)?.banners?.firstOrNull { it.id == PlanningBannerController.BANNER_ID } }.first()
    }
}
