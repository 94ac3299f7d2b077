/*
 * Tests the editor action registered as "aiplugin.AddToContextAction" end to end, in a project
 * served by a local ModelServer that holds one three-line Kotlin file. With a line selected, the
 * action is labelled for a selection and adds a CodeSelection attachment to the
 * ContextDrawerPersister. Once context sharing is set to always share, the next chat query carries
 * that attachment and the reply names the file's path. With no selection, the same action adds the
 * whole file as a LocalFileAttachment, and from a data context that holds only a project it is
 * hidden. Each update and perform call runs on the Swing event thread through invokeAndWait, while
 * the test thread polls the persister's attachment list.
 */
package com.google.tools.intellij.aiplugin.action

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.agent.awaitMessages
import com.android.studio.ml.bot.ui.compose.timeline.agent.withServerModels
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.intellij.openapi.components.service
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.guessProjectDir
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.editorPopupEvent
import testsupport.selectLine

class AddToContextActionTest {
  @Test
  fun `the editor's selection, or without one its file, is added to the chat context drawer and goes with the next query`() {
    ModelServer().start().use { server -> withServerModels(server, mapOf("src/Main.kt" to "fun main() {\n    println(\"hi\")\n}\n")) { project ->
      val file = project.guessProjectDir()!!.findFileByRelativePath("src/Main.kt")!!
      val action = ActionManager.getInstance().getAction("aiplugin.AddToContextAction")!!
      // The persister is looked up on first access, and that first access happens only inside
      // performUntil, after the first actionPerformed call has returned.
      val persister by lazy { ContextDrawerPersister.getInstance() }

      // A non-null index selects that line of the opened editor; null clears any selection, which
      // is the case where the action falls back to the whole file.
      fun event(selectLine: Int?): AnActionEvent =
        editorPopupEvent(project, file) { editor ->
          if (selectLine != null) editor.selectLine(selectLine) else editor.selectionModel.removeSelection()
        }

      // Performed once; what is added while the drawer's kept list is still being read stays.
      fun performUntil(e: AnActionEvent, added: () -> Boolean) {
        SwingUtilities.invokeAndWait { action.actionPerformed(e) }
        // The list is polled every 50 ms for at most 30 s; the assertion after the loop checks
        // again, so a timeout fails with the current list in its message.
        val deadline = System.currentTimeMillis() + 30_000
        while (!added() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(added(), "added to the context drawer: ${persister.allUserAttachments.value}")
      }

      val withSelection = event(selectLine = 1)
      // update is what sets the presentation's text and visibility, so it has to run before either
      // is read.
      SwingUtilities.invokeAndWait { action.update(withSelection) }
      assertTrue(withSelection.presentation.isEnabledAndVisible)
      assertEquals("Add Selection to Context", withSelection.presentation.text)
      performUntil(withSelection) { persister.allUserAttachments.value.any { it is Attachment.CodeSelection } }
      // single() also fails if the same selection was added more than once.
      val selection = persister.allUserAttachments.value.filterIsInstance<Attachment.CodeSelection>().single()
      assertEquals("    println(\"hi\")", selection.code)
      assertEquals(1 to 1, selection.startLine to selection.endLine)
      // The stored path is relative to the project root and begins with a slash.
      assertEquals("/src/Main.kt", selection.projectRelativePath)

      // With the user's consent to share context, the selection goes with the chat's next query.
      StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.AlwaysShare)
      val chat = project.service<ComposeChatTimelineController>()
      // join waits only for the submission; awaitMessages then waits until receiving has stopped
      // and there are two messages (query and reply), the last holding a markdown chunk.
      chat.submitQuery("What does this do?").join()
      val answer = chat.awaitMessages { !chat.conversationCollector.isBusyReceiving.value && it.size == 2 && it.last().chunks.any { c -> c is ComposeChunk.UnifiedMarkdown } }
        .last().chunks.filterIsInstance<ComposeChunk.UnifiedMarkdown>().first().rawMarkdown
      // The reply is checked for the file's absolute path, as the sign that the attached selection
      // reached the server with the query.
      assertTrue(file.path in answer, answer)

      val withoutSelection = event(selectLine = null)
      SwingUtilities.invokeAndWait { action.update(withoutSelection) }
      assertEquals("Add File to Context", withoutSelection.presentation.text)
      performUntil(withoutSelection) {
        // Matches on the string form of the attachment's path against VirtualFile.path.
        persister.allUserAttachments.value.any { it is LocalFileAttachment && it.path.toString() == file.path }
      }

      // Outside an editor (no file, no terminal) the action is hidden.
      val elsewhere = AnActionEvent.createFromDataContext("ProjectViewPopup", null) { id -> if (id == CommonDataKeys.PROJECT.name) project else null }
      SwingUtilities.invokeAndWait { action.update(elsewhere) }
      assertFalse(elsewhere.presentation.isEnabledAndVisible)
      // Empties the drawer so the attachments added here do not stay in the persister after this
      // test.
      persister.clearUserAttachments()
    } }
  }
}
