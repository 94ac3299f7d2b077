/*
 * Tests the trajectory timeline's tool-call cards end to end, and the presenter store on its own.
 * The first test submits four tool calls to a ModelServer and approves each permission prompt as
 * it appears. It then reads texts from an ImageComposeScene of TrajectoryPanel.Screen and clicks
 * cards to open the edited files and the diff. The second test builds finished tool-call steps by
 * hand, gives them to ToolPresenterStoreImpl and checks the UI states of the presenters it
 * resolves.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import androidx.compose.ui.ImageComposeScene
import com.google.aiplugin.agents.tools.read.ReadFilePayload
import com.google.aiplugin.agents.tools.read.ReadUrlArgs
import com.google.studiobot.agentsdk.tools.SimplePayloadWithPermissions
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStepImpl
import com.google.studiobot.container.trajectory.TrajectoryPanel
import com.google.studiobot.controller.ToolPresenterStoreImpl
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.awaitTimeline
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.withController
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.UserRequestUiState
import com.google.studiobot.ui.api.ResolvedToolRenderer
import com.google.studiobot.ui.api.ToolCallKey
import com.intellij.diff.DiffManager
import com.intellij.openapi.fileEditor.FileEditorManager
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import testsupport.awaitTexts
import testsupport.click
import testsupport.node

/** The tool-call cards of the trajectory timeline, drawn by the payload renderers plugin.xml registers. */
class ToolPayloadCardsTest {
  /**
   * Source of src/Greeter.kt in both tests' projects. Its greetUser function is what the grep call
   * searches for and what the outline lists as Greeter.greetUser.
   */
  private val greeter = "class Greeter {\n  fun greetUser() = \"hi\"\n}\n"

  @Test
  fun `the agent's outline, analysis, search and edit calls show their cards, and the edit opens its file and its diff`() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("src/Greeter.kt" to greeter)) { project ->
        withController(project, server) { controller ->
          val scene = ImageComposeScene(1000, 3000) { TrajectoryPanel.Screen(controller) }
          try {
            // Tool arguments take absolute paths, so the file's path is built from the project's
            // base path.
            val source = File(project.basePath, "src/Greeter.kt").path
            // Notes.md does not exist yet: write_file creates it, which is why the card text
            // awaited below is Created.
            val notes = File(project.basePath, "Notes.md")
            // Each line of the query names one tool with its JSON arguments, and the four calls
            // come in this order.
            controller.handleEvent(
              TrajectoryEvent.SubmitQuery(
                """
                call read_file_outline {"absolutePath": "$source"}
                call analyze_file {"absolutePath": "$source"}
                call grep {"pattern": "greetUser"}
                call write_file {"absolutePath": "${notes.path}", "text": "# Notes\n"}
                """.trimIndent()
              )
            )
            // Each call asks first (reading, then writing): every prompt is allowed until the turn ends.
            val approved = mutableSetOf<String>()
            while (true) {
              // The wait ends when an unanswered prompt is pending, or, once at least one prompt
              // has been answered, when the conversation has stopped. Requiring an earlier
              // approval keeps the loop from ending before the first prompt has appeared, while
              // isConversationRunning may still be false.
              val t = controller.awaitTimeline { t -> (approved.isNotEmpty() && !t.isConversationRunning) || t.pending().any { it.stepId !in approved } }
              // Steps already answered are skipped by their stepId, so a prompt still listed as
              // pending after its answer is not answered twice. With none left, the loop ends.
              val prompt = t.pending().firstOrNull { it.stepId !in approved } ?: break
              approved += prompt.stepId
              // Picks the first option whose label starts with Allow and sends its index.
              controller.handleEvent(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.SelectOption(prompt.options.first { it.label.startsWith("Allow") }.index)))
            }
            // awaitTexts polls the rendered texts until the predicate holds. These three texts
            // come from the analysis, search and edit cards.
            val texts = scene.awaitTexts { "Created" in it && "Searched for greetUser" in it && "Analyzed Greeter.kt" in it }
            assertTrue("Read outline of Greeter.kt" in texts, texts.toString())
            // Clicking the outline card shows the file's symbols, among them Greeter.greetUser.
            scene.click(scene.node("Read outline of Greeter.kt"))
            scene.awaitTexts { "Greeter.greetUser" in it }
            scene.click(scene.node("Greeter.greetUser"))
            // Here awaitTexts serves only as a wait: its predicate ignores the texts and checks
            // the open editors for Greeter.kt.
            scene.awaitTexts { FileEditorManager.getInstance(project).openFiles.any { it.name == "Greeter.kt" } }
            // By the time its card reads Created, the write_file call has written its text to
            // disk.
            assertEquals("# Notes\n", notes.readText())

            // Clicking the file name on the edit card opens Notes.md in an editor.
            scene.click(scene.node("Notes.md"))
            scene.awaitTexts { FileEditorManager.getInstance(project).openFiles.any { it.name == "Notes.md" } }
            // +1 is the card's count of added lines: the single line # Notes.
            scene.awaitTexts { "+1" in it }
            scene.click(scene.node("+1"))
            // The diff is matched by its title, which is the file name followed by its path in
            // parentheses.
            scene.awaitTexts { DiffManager.getInstance().shown.any { it.request.title == "Notes.md (${notes.path})" } }
          } finally {
            scene.close()
          }
        }
      }
    }
  }

  @Test
  fun `a read file and a read URL call get their presenters from the registered renderers`() {
    TestIde.withProject(mapOf("src/Greeter.kt" to greeter)) { project ->
      val store = ToolPresenterStoreImpl(project)
      val source = File(project.basePath, "src/Greeter.kt").path
      // Steps are built by hand with status DONE and a response, and the payload is set after
      // construction. Args(source, 1, 2) gives the line range 1 to 2 that is checked below.
      val readFile = ToolCallStepImpl("s1", "read_file", emptyMap(), StepStatus.DONE, Response.success("..."))
        .apply { payload = ReadFilePayload(ReadFilePayload.Args(source, 1, 2)) }
      // The URL step's response text is what the card's excerpt is expected to start with.
      val readUrl = ToolCallStepImpl("s2", "read_url", emptyMap(), StepStatus.DONE, Response.success("Example Domain\nThis domain is for use in examples."))
        .apply { payload = SimplePayloadWithPermissions(ReadUrlArgs("https://example.com")) }
      // Each key pairs t, the same value passed as the first argument of
      // reconcileVisiblePresenters, with one step's id.
      val keys = setOf(ToolCallKey("t", "s1"), ToolCallKey("t", "s2"))
      // Both keys are passed as visible, so get returns a Presenter for each afterwards.
      store.reconcileVisiblePresenters("t", listOf(readFile, readUrl), keys, emptyMap(), PermissionsApprovalUiState.NothingToApprove)

      // The read-file presenter's state can be null at first, so the test waits up to 30 seconds
      // for its first non-null value. The URL presenter's state, by contrast, is read at once
      // below.
      val file = runBlocking {
        withTimeout(30.seconds) { (store.get(ToolCallKey("t", "s1")) as ResolvedToolRenderer.Presenter).presenter.uiState.filterNotNull().first() }
      } as CustomToolUiState.ReadFile
      // The display name is the file name taken from the absolute path.
      assertEquals("Read" to "Greeter.kt", file.title to file.displayName)
      assertEquals(1 to 2, file.startLine to file.endLine)
      val url = (store.get(ToolCallKey("t", "s2")) as ResolvedToolRenderer.Presenter).presenter.uiState.value as CustomToolUiState.ReadUrl
      assertEquals("Read https://example.com", url.title)
      // excerpt is nullable, and the !! fails the test if the presenter gave none.
      assertTrue(url.excerpt!!.startsWith("Example Domain"))
      // Evicts the presenters created above before the project closes.
      store.evictAllPresenters()
    }
  }

  /**
   * Pending approval states of the timeline's tool-call items. The safe casts turn into null any
   * item that is not a tool call, has no permission request or is not pending, and mapNotNull
   * drops those.
   */
  private fun TimelineUiState.pending(): List<PermissionsApprovalUiState.Pending> =
    items.mapNotNull { ((it as? TimelineItemUiState.ToolCall)?.userRequest as? UserRequestUiState.PermissionRequestUiState)?.approvalState as? PermissionsApprovalUiState.Pending }
}
