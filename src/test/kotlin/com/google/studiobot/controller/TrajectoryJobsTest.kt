/*
 * Runs the trajectory window's jobs through TrajectoryTimelineController on the test IDE and
 * ModelServer. Each test sends events and then waits on the UI state. They cover stopping a model
 * call that never answers, editing the last query, making, cycling, renaming and deleting
 * conversations, a query posted on the request bus while a second panel exists, a file write held
 * for approval, the model picker and compression, pasted files, and opening references. Waits go
 * through awaitTimeline or awaitTopBar, both capped at 30 seconds, so a state that never arrives
 * fails the test instead of hanging it.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.container.trajectory.TrajectoryPanel
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.awaitTimeline
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.withController
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.UserRequestUiState
import com.google.studiobot.ui.querybox.CodeSnippetReference
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Disposer
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import standin.modelserver.StandInResponse
import testsupport.TestIde

/** The trajectory window's jobs through its controller, on the stand-in IDE and model server. */
class TrajectoryJobsTest {
  @Test
  fun `stop ends an answer that does not come`() {
    ModelServer().start().use { server ->
      val asked = CountDownLatch(1)
      // Replaces the messages route with one that counts down the latch and then sleeps 30
      // seconds, so no answer arrives in time and only Stop can end the run.
      server.addRoute("POST", "/v1/messages") { asked.countDown(); Thread.sleep(30_000); StandInResponse.error(500, "too late") }
      TestIde.withProject { project ->
        withController(project, server) { controller ->
          controller.handleEvent(TrajectoryEvent.SubmitQuery("Are you there?"))
          controller.awaitTimeline { it.isConversationRunning }
          // The latch proves the request reached the server, so Stop cancels a call that is in
          // flight.
          assertTrue(asked.await(10, TimeUnit.SECONDS))
          controller.handleEvent(TrajectoryEvent.StopGeneration)
          val stopped = controller.awaitTimeline { !it.isConversationRunning }
          // After Stop, no footer may be left in its generating state.
          assertTrue(stopped.items.none { it is TimelineItemUiState.ModelFooter && it.isGenerating })
        }
      }
    }
  }

  @Test
  fun `an edited query replaces the last one and is answered`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        withController(project, server) { controller ->
          controller.handleEvent(TrajectoryEvent.SubmitQuery("reply: first answer"))
          controller.awaitTimeline { !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }
          // The edit replaces the last query rather than adding one; the surrounding spaces are
          // trimmed, as the assertion below shows.
          controller.handleEvent(TrajectoryEvent.EditQuery("  reply: second answer "))
          val timeline =
            controller.awaitTimeline { t -> !t.isConversationRunning && t.items.filterIsInstance<TimelineItemUiState.ModelResponse>().any { it.markdown?.rawMarkdown == "second answer" } }
          assertEquals(listOf("reply: second answer"), timeline.items.filterIsInstance<TimelineItemUiState.UserQuery>().map { it.text })
        }
      }
    }
  }

  @Test
  fun `conversations are made, cycled, renamed and deleted`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        withController(project, server) { controller ->
          val first = controller.awaitTimeline { it.selectedConversationId != null }.selectedConversationId!!
          // The first conversation gets a query so it is listed among the recent ones.
          controller.handleEvent(TrajectoryEvent.SubmitQuery("reply: one"))
          controller.awaitTimeline { !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }

          controller.handleEvent(TrajectoryEvent.CreateNewConversation)
          // CreateNewConversation selects a new id other than the first.
          val second = controller.awaitTimeline { it.selectedConversationId != first }.selectedConversationId!!
          controller.handleEvent(TrajectoryEvent.SubmitQuery("reply: two"))
          controller.awaitTimeline { !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }

          // The recent list shows the newest first: the second, then the first.
          val topBar = controller.awaitTopBar { it.conversations.size == 2 }
          // The newest comes first in the recent list.
          assertEquals(listOf(second, first), topBar.conversations.map { it.id })
          // Next moves from second to first in that list, and Previous moves back.
          controller.handleRequest(TrajectoryRequestEvent.MoveToNextConversation)
          controller.awaitTimeline { it.selectedConversationId == first }
          controller.handleRequest(TrajectoryRequestEvent.MoveToPreviousConversation)
          controller.awaitTimeline { it.selectedConversationId == second }
          // Selecting by id must also land on the first conversation.
          controller.handleEvent(TrajectoryEvent.SelectConversation(first))
          controller.awaitTimeline { it.selectedConversationId == first }

          controller.handleEvent(TrajectoryEvent.RenameConversation(first, "Renamed"))
          // The rename shows as the top bar title, since the first conversation is the selected
          // one.
          assertEquals("Renamed", controller.awaitTopBar { it.title == "Renamed" }.title)

          controller.handleEvent(TrajectoryEvent.DeleteConversation(second))
          // Deleting the second leaves only the first in the list.
          assertEquals(listOf(first), controller.awaitTopBar { it.conversations.size == 1 }.conversations.map { it.id })
        }
      }
    }
  }

  @Test
  fun `a query sent from elsewhere in the IDE is submitted once, by the tool window's view, while a tab keeps its conversation`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        withController(project, server) { toolWindow ->
          val conversations = ConversationManager.getInstance(project)
          // The conversation shown by a second panel, acting as a tab.
          val tabConversation = conversations.createConversation().id
          val tabDisposable = Disposer.newDisposable()
          try {
            // The panel is built on Dispatchers.Main, the UI thread; its controllerId is derived
            // from the tab's conversation id.
            val tab = withContext(Dispatchers.Main) { TrajectoryPanel(project, tabDisposable, controllerId = "TAB_$tabConversation", conversationId = tabConversation) }.controller
            tab.awaitTimeline { it.selectedConversationId == tabConversation }
            val target = conversations.createConversation()
            // Posted on the project's request bus, where both the tool window and the tab could
            // see it.
            TrajectoryRequestEventBus.getInstance(project).post(TrajectoryRequestEvent.SelectConversationAndSubmitQuery(target.id, "reply: once"))
            // The tool window must switch to the target and answer it.
            toolWindow.awaitTimeline { it.selectedConversationId == target.id && !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }
            // Exactly one query step on the target: it was submitted once, not by both views.
            assertEquals(1, target.conversationTrajectory.steps.filterIsInstance<UserQueryStep>().size)
            // awaitTimeline { true } returns the current timeline; the tab still shows its own
            // conversation.
            assertEquals(tabConversation, tab.awaitTimeline { true }.selectedConversationId)
          } finally {
            // Disposing the tab's disposable releases the extra panel.
            Disposer.dispose(tabDisposable)
          }
        }
      }
    }
  }

  @Test
  fun `a file write waits for the user's choice in the timeline`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        withController(project, server) { controller ->
          val notes = File(project.basePath, "Notes.md")
          // The test model turns the call line into a write_file tool call with this path and
          // text.
          controller.handleEvent(TrajectoryEvent.SubmitQuery("call write_file {\"absolutePath\": \"${notes.path}\", \"text\": \"# Notes\\n\"}"))
          val waiting =
            controller.awaitTimeline { t ->
              t.items.any { ((it as? TimelineItemUiState.ToolCall)?.userRequest as? UserRequestUiState.PermissionRequestUiState)?.approvalState is PermissionsApprovalUiState.Pending }
            }
          // Exactly one tool call, and its pending prompt belongs to that call's step.
          val call = waiting.items.filterIsInstance<TimelineItemUiState.ToolCall>().single()
          val prompt = (call.userRequest as UserRequestUiState.PermissionRequestUiState).approvalState as PermissionsApprovalUiState.Pending
          assertEquals(call.stepId, prompt.stepId)
          // Nothing is written until the user chooses.
          assertTrue(!notes.exists())

          // The option whose label starts with Allow is answered by its index.
          val allow = prompt.options.first { it.label.startsWith("Allow") }
          controller.handleEvent(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.SelectOption(allow.index)))
          controller.awaitTimeline { !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }
          // Once allowed, the file holds exactly the requested text.
          assertEquals("# Notes\n", notes.readText())
        }
      }
    }
  }

  @Test
  fun `the model picked is used and kept in the V2 settings`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        withController(project, server) { controller ->
          val picker = withTimeout(30.seconds) {
            // The picker may first show no selectable model, so the test waits until one is
            // listed.
            controller.uiState.mapNotNull { (it as? TrajectoryUiState.Timeline)?.modelPickerState }.first { s -> s.items.any { it is ModelPickerItemUiState.SelectableModel } }
          }
          val model = picker.items.filterIsInstance<ModelPickerItemUiState.SelectableModel>().first()
          controller.handleEvent(TrajectoryEvent.ModelPicker(ModelPickerEvent.SelectModel(model.id)))
          // Selecting a model updates the agent model setting right away.
          assertEquals(model.id, StudioBotSettings.getInstance().agentModelId.value)

          // Compress now: the conversation's history is summarised by the model.
          controller.handleEvent(TrajectoryEvent.SubmitQuery("reply: something to compress"))
          controller.awaitTimeline { !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }
          // Compress is also available as an event, not only as a typed command.
          controller.handleEvent(TrajectoryEvent.Compress)
          controller.awaitTimeline { t -> t.items.any { it is TimelineItemUiState.UserLog && it.markdown.rawMarkdown.startsWith("Compressed") } }
        }
      }
      // Read after the project has closed, then compared across an IDE restart, so the choice must
      // survive in stored settings.
      val saved = StudioBotSettings.getInstance().agentModelId.value
      TestIde.restart()
      val reloaded: ModelId? = StudioBotSettings.getInstance().agentModelId.value
      // The restarted IDE must still have a model set.
      assertNotEquals(null, reloaded)
      assertEquals(saved, reloaded)
    }
  }

  @Test
  fun `pasted files become an image attachment, a file chip and plain names, and go with the query`() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("notes.txt" to "remember the milk\n", "data.bin" to "\u0000\u0001")) { project ->
        val png = File(project.basePath, "shot.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        // An image, a text file and a file that is neither, as the paste would bring them.
        val files = listOf(png, File(project.basePath, "notes.txt"), File(project.basePath, "data.bin"))
        withController(project, server) { controller ->
          controller.handleEvent(TrajectoryEvent.QueryBox(QueryBoxEvent.PasteTransferable(FileListTransferable(files))))
          // The query box state is read once; the waits below rely on its fields changing in
          // place.
          val queryBox = (controller.uiState.value as TrajectoryUiState.Timeline).queryBoxState
          // The file that is neither an image nor text goes in by name.
          withTimeout(30.seconds) { while (!queryBox.textFieldState.text.endsWith(" data.bin")) delay(50) }
          // The image becomes one attachment and the text file one @ reference chip.
          assertEquals(1, queryBox.imageAttachments.size)
          assertEquals(listOf("@notes.txt"), queryBox.inlineReferences.map { it.text })

          // With no text given, SubmitQuery sends what the query box holds.
          controller.handleEvent(TrajectoryEvent.SubmitQuery())
          val timeline = controller.awaitTimeline { !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }
          val query = timeline.items.filterIsInstance<TimelineItemUiState.UserQuery>().single()
          // The query carries the image as a single image/png blob and the text file as its one
          // reference.
          assertEquals(listOf("image/png"), query.blobs.map { it.mimeType })
          assertEquals("notes.txt", query.references.single().reference.shortName)
          // Sending clears the attachments and the text field.
          assertTrue(queryBox.imageAttachments.isEmpty() && queryBox.textFieldState.text.isEmpty())
        }
      }
    }
  }

  @Test
  fun `a reference opens its file, a code snippet at its line`() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("src/Greeter.kt" to "package demo\n\nfun greetUser() = \"hi\"\n", "README.md" to "# Demo\n")) { project ->
        withController(project, server) { controller ->
          val editors = FileEditorManager.getInstance(project)
          // A file reference opens that file as the only selected editor.
          controller.handleEvent(TrajectoryEvent.NavigateToReference(FileReference(File(project.basePath, "README.md").path)))
          withTimeout(30.seconds) { while (editors.selectedFiles.singleOrNull()?.name != "README.md") delay(50) }

          // IntelliJ logical lines count from zero, so startLine 2 is the third line, fun
          // greetUser, where the caret must land.
          controller.handleEvent(TrajectoryEvent.NavigateToReference(CodeSnippetReference(File(project.basePath, "src/Greeter.kt").path, startLine = 2)))
          withTimeout(30.seconds) {
            // Polls every 50 ms until both the file and the caret line match.
            while (editors.selectedFiles.singleOrNull()?.name != "Greeter.kt" || editors.selectedTextEditor?.caretModel?.logicalPosition?.line != 2) delay(50)
          }
        }
      }
    }
  }

  /** Files as the system clipboard or a drop hands them over. */
  private class FileListTransferable(private val files: List<File>) : Transferable {
    /**
     * Only the Java file-list flavor is offered, so the paste is read as a list of files.
     */
    override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor

    /**
     * Returns the files whatever flavor is asked for.
     */
    override fun getTransferData(flavor: DataFlavor): Any = files
  }

  /**
   * Waits up to 30 seconds for a top bar meeting the condition, skipping non-timeline states.
   */
  private suspend fun TrajectoryTimelineController.awaitTopBar(condition: (com.google.studiobot.ui.TopBarUiState) -> Boolean) =
    withTimeout(30.seconds) { uiState.mapNotNull { (it as? TrajectoryUiState.Timeline)?.topBarState }.first(condition) }
}
