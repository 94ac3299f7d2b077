/*
 * Runs agent turns against a local ModelServer with auto-approval on, so that a "call write_file"
 * query edits a project file without stopping for the user. Each test waits on
 * AgentChangesDrawerState's per-session changes flow for the recorded change, then reverts it
 * through a registered action performed on the event thread and checks both the editor and the
 * disk. The first test also creates a Local History label and drives ToolCallRollbackHandler,
 * answering its confirmation through Messages.testAnswer. Every setting a test changes is reset in
 * a finally block.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent

import com.android.studio.ml.bot.configuration.AgentSettings
import com.android.studio.ml.bot.history.BotLocalHistoryService
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallRollbackHandler
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.getActionShortcutText
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.editorPopupEvent
import testsupport.waitFor

/** The changes drawer lists the agent's file edits; Revert restores a file (or one change of it, in the editor), and a tool call can be rolled back through Local History. */
class AgentChangesDrawerTest {
  @Test
  fun `an agent edit shows in the changes drawer, where Revert restores the file, and a rollback returns to a history label`() {
    // With auto-approval on, the write_file call is not held in a pending approval, so join()
    // below returns after the file has been written.
    AgentSettings.getInstance().setAutoApproveEnabled(true)
    try {
      ModelServer().start().use { server ->
        withServerModels(server, mapOf("src/Notes.md" to "old\n", "src/Other.md" to "first\n")) { project ->
          val notes = File(project.basePath, "src/Notes.md")
          val agent = project.service<ComposeAgentTimelineController>()
          val drawer = AgentChangesDrawerState.getInstance(project)

          // The query asks for a write_file tool call with the file's absolute path and new text;
          // join waits for the whole agent turn.
          agent.submitQuery("call write_file {\"absolutePath\": \"${notes.path}\", \"text\": \"new\\n\"}").join()
          // Read after the turn has finished; both !! assume there is an active session and that
          // it has an id.
          val sessionId = agent.activeSessionInfo.value!!.sessionInfo.id!!
          // Waits up to 30 s for the first non-empty list; single() also asserts that the edit
          // produced exactly one change.
          val change = withTimeout(30_000) { drawer.changesFlow(sessionId).first { it.isNotEmpty() } }.single()
          assertEquals("src/Notes.md", change.relativePath)
          assertEquals("new\n", notes.readText())

          // The drawer's Revert all (action sml.RevertAllChanges, whose shortcut the button shows).
          assertTrue(getActionShortcutText("sml.RevertAllChanges")!!.isNotEmpty())
          ApplicationManager.getApplication().invokeAndWait {
            val revertAll = ActionManager.getInstance().getAction("sml.RevertAllChanges")!!
            // The data context answers only PROJECT and returns null for every other key. The
            // action is invoked directly, without an update call.
            revertAll.actionPerformed(AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, null) { if (it == CommonDataKeys.PROJECT.name) project else null })
            // Saving pushes the reverted document to disk before notes.readText() checks the file.
            FileDocumentManager.getInstance().saveAllDocuments()
          }
          assertEquals("old\n", notes.readText())
          // After Revert all, the session's change list is empty again.
          assertTrue(drawer.changesFlow(sessionId).value.isEmpty())

          // Rolling back to a label put into Local History before an edit, after the user confirms.
          val other = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/src/Other.md")!!
          // The label is created before the edit, so rolling back to it should restore "first\n".
          val label = BotLocalHistoryService.getInstance(project).createSystemLabel()
          // The write goes through the virtual file inside a write action, which is where Local
          // History sees it.
          ApplicationManager.getApplication().runWriteAction { other.setBinaryContent("second\n".toByteArray()) }
          val handler = ToolCallRollbackHandler()
          // The rollback action is offered only for a label that exists.
          assertTrue(handler.canShowRollbackAction(project, label))
          assertFalse(handler.canShowRollbackAction(project, "no such label"))
          // The confirmation is answered without a dialog: NO leaves the file at "second\n", and
          // YES below rolls it back.
          Messages.testAnswer = Messages.NO
          handler.performRollback(project, label)
          assertEquals("second\n", String(other.contentsToByteArray()))
          Messages.testAnswer = Messages.YES
          handler.performRollback(project, label)
          assertEquals("first\n", String(other.contentsToByteArray()))
        }
      }
    } finally {
      // Cleared so later code gets no preset answer.
      Messages.testAnswer = null
      AgentSettings.getInstance().setAutoApproveEnabled(false)
    }
  }

  @Test
  fun `Revert of one change in the editor puts its original lines back, on disk too, and keeps the file's other change`() {
    AgentSettings.getInstance().setAutoApproveEnabled(true)
    try {
      ModelServer().start().use { server ->
        withServerModels(server, mapOf("src/A.kt" to "fun greet() = 1\n\nfun other() = 1\n")) { project ->
          val path = File(project.basePath, "src/A.kt")
          // The same event is used for update and actionPerformed, so its presentation holds the
          // enabled state from the most recent update.
          val event = editorPopupEvent(project, LocalFileSystem.getInstance().findFileByPath(path.path)!!)
          val agent = project.service<ComposeAgentTimelineController>()
          val drawer = AgentChangesDrawerState.getInstance(project)
          agent.submitQuery("call write_file {\"absolutePath\": \"${path.path}\", \"text\": \"fun greet() = 2\\n\\nfun other() = 2\\n\"}").join()
          val change = withTimeout(30_000) { drawer.changesFlow(agent.activeSessionInfo.value!!.sessionInfo.id!!).first { it.isNotEmpty() } }.single()

          // The drawer's file shows its changes in the editor, the first one selected; its Revert (sml.RevertChange).
          val revert = ActionManager.getInstance().getAction("sml.RevertChange")!!
          // Retries reviewChange and update until the action is enabled, which happens once the
          // change is open in the editor with its first part selected.
          waitFor("the first change selected in the editor") {
            drawer.reviewChange(change)
            revert.update(event)
            event.presentation.isEnabled
          }
          ApplicationManager.getApplication().invokeAndWait { revert.actionPerformed(event) }
          // Worked example: the original file has greet = 1 and other = 1, and the agent wrote 2
          // in both. Reverting only the first change gives greet = 1 and other = 2.
          val expected = "fun greet() = 1\n\nfun other() = 2\n"
          assertEquals(expected, event.getData(CommonDataKeys.EDITOR)!!.document.text)
          assertEquals(expected, path.readText())
          // The change stays listed, because one of its two parts remains. The chunk count can
          // drop to one later, so that is waited for.
          assertEquals(listOf(change), drawer.changes.value)
          waitFor("one change left") { change.chunks.size == 1 }
        }
      }
    } finally {
      AgentSettings.getInstance().setAutoApproveEnabled(false)
    }
  }
}
