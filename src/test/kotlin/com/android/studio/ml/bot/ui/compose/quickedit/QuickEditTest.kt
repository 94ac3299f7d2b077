/*
 * Drives Quick Edit in a project holding src/Greeter.kt. The test first runs the
 * StudioBot.QuickEdit action on an editor with a selected line. It checks that the manager stored
 * on the editor adds the prompt component and removes it on hide. It then builds a
 * QuickEditController by hand, submits a replace_file_content call, answers the permission
 * requests the conversation raises and checks the edited file. Finally, rolling back the change
 * drawer's changes must restore the document and fire the controller's onClose.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.controller.TrajectoryTimelineControllerTest
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.guessProjectDir
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import testsupport.editorPopupEvent
import testsupport.selectLine

/** Quick Edit: the editor action opens the prompt; the agent's edit of the selection is shown for review and reverted. */
class QuickEditTest {
  /**
   * Polls the condition every 20 ms for up to 30 seconds and throws an AssertionError naming what
   * was awaited. detail is evaluated only on timeout, so it can build a long diagnostic string.
   */
  private fun waitFor(what: String, detail: () -> String = { "" }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what ${detail()}")
      Thread.sleep(20)
    }
  }

  @Test
  fun `the prompt under the selection asks the agent for the edit, which is kept for review and reverted`() {
    val original = "class Greeter {\n  fun greet() = \"Hello\"\n}\n"
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("src/Greeter.kt" to original)) { project ->
        TrajectoryTimelineControllerTest.useStandInServer(server)
        // The controller runs in this scope. SupervisorJob keeps one failed child from cancelling
        // the others, and the finally block cancels the whole scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
          // Both !! fail the test at once if the project directory or the file is not found.
          val file = project.guessProjectDir()!!.findFileByRelativePath("src/Greeter.kt")!!
          val event = editorPopupEvent(project, file) { it.selectLine(1) }
          val editor = event.getData(CommonDataKeys.EDITOR)!!
          // The model list fills asynchronously, so the action is not run until at least one model
          // is listed.
          waitFor("the stand-in server's model") { ModelApiProvider.getModels().isNotEmpty() }

          // The editor action puts the prompt under the selection.
          val action = ActionManager.getInstance().getAction("StudioBot.QuickEdit")!!
          // update and actionPerformed run on the event dispatch thread. invokeAndWait rethrows a
          // failed assertion from there wrapped in an InvocationTargetException.
          SwingUtilities.invokeAndWait {
            action.update(event)
            assertTrue(event.presentation.isEnabledAndVisible)
            action.actionPerformed(event)
          }
          // The action leaves its manager on the editor under QUICK_EDIT_MANAGER_KEY.
          val manager = editor.getUserData(QUICK_EDIT_MANAGER_KEY)
          assertNotNull(manager)
          // The prompt counts as shown when the editor's content component has a child, and as
          // closed when it has none again.
          waitFor("the prompt in the editor") { editor.contentComponent.componentCount > 0 }
          SwingUtilities.invokeAndWait { manager!!.hide() }
          waitFor("the prompt to close") { editor.contentComponent.componentCount == 0 }

          // The prompt's controller sends the instruction to the agent, with the selection in its prompt.
          val closed = AtomicBoolean()
          // onClose only sets the flag, which the last step waits for.
          val controller = QuickEditController(project, editor, scope, onClose = { closed.set(true) }, modelSetManager = { ModelSetManager.getInstance() })
          // The agent configuration carries the selected line, so its string form contains that
          // line's text.
          assertTrue(controller.createAgentConfiguration().toString().contains("fun greet() = \"Hello\""))
          val path = File(project.basePath, "src/Greeter.kt").path
          controller.setQuery(
            """call replace_file_content {"absolutePath": "$path", "replacementChunks": [{"targetContent": "\"Hello\"", "replacementContent": "\"Hi\"", "startLine": 2, "endLine": 2}]}"""
          )
          controller.submitQuery()
          val drawer = AgentChangesDrawerState.getInstance(project)

          // The edit needs the user's permission, which Quick Edit cannot ask for: it offers the chat instead.
          waitFor("the offer to continue in chat") { controller.continueInChat.value != null }
          // The Quick Edit conversation is taken to be the last one in the manager's loaded list.
          // The cast throws if the conversations are not loaded.
          val conversation = (ConversationManager.getInstance(project).conversationsState.value as ConversationsState.Loaded).conversations.last()
          // Diagnostic for the timeout message: the file text, the completion and change flags,
          // the drawer's change count, and each step's class. For tool calls it adds their status,
          // payload class and response.
          val detail = { "${File(path).readText()} ${controller.isTaskCompleted.value} ${controller.hasChanges.value} ${drawer.changes.value.size} ${conversation.state.value.trajectory.steps.map { "${it.javaClass.simpleName}:${(it as? com.google.studiobot.agentsdk.trajectory.ToolCallStep)?.let { t -> "${t.status} ${t.payload?.javaClass?.simpleName} ${t.response}" }}" }}" }
          waitFor("the edit, kept for review", detail) {
            // Every poll answers each open permission request with the first Allow option among
            // its missing approvals. runBlocking is needed because sendUserRequestResult suspends
            // and this is a plain condition lambda.
            for (request in conversation.state.value.userRequests.values.filterIsInstance<PermissionRequestPayload>()) {
              runBlocking { request.sendUserRequestResult(request.missingApprovals.flatMap { it.options }.first { it.label.startsWith("Allow") }.approve()) }
            }
            // The wait ends when the task is complete and the controller reports changes.
            controller.isTaskCompleted.value && controller.hasChanges.value
          }
          assertEquals(original.replace("\"Hello\"", "\"Hi\""), File(path).readText())

          // Reverting the change restores the file, and with nothing left to review the prompt closes.
          SwingUtilities.invokeAndWait { drawer.changesFlow(conversation.id).value.forEach { drawer.rollbackChange(it) } }
          waitFor("the prompt to close after the review") { closed.get() }
          // The editor's document, not only the file on disk, is back to the original text.
          assertEquals(original, editor.document.text)
        } finally {
          // Cancels the controller's work and clears the providers set up for the server, even
          // when the test fails.
          scope.cancel()
          TrajectoryTimelineControllerTest.clearProviders()
        }
      }
    }
  }
}
