/*
 * Runs the code-block buttons of a chat answer on one Kotlin chunk in a project with an open
 * Main.kt. Each run builds the chunk action for the button, performs it with an event that only
 * carries the project, and waits for every coroutine the action started in the given scope. The
 * first run inserts at the caret, the next writes a scratch file under the config directory, and
 * the last creates Snippet.kt beside the file in the selected editor and opens it. The runs share
 * the editor and scope, so their order matters.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.toChunkAction
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

class ChunkActionTest {
  /**
   * The chunk's text ends with a newline. Both the caret insert and the file contents below expect
   * that trailing newline.
   */
  private val code = SmlConversation.CodeChunk("println(\"hi\")\n", "c1", SmlMetadata.NONE, MimeType.KOTLIN)
  /**
   * Its "c1" matches the chunk's id above.
   */
  private val message = ComposeMessage.BotResponse(1, "c1")

  private fun event(project: Project) =
    AnActionEvent.createFromDataContext("test", null, DataContext { if (it == CommonDataKeys.PROJECT.name) project else null })

  /**
   * The action gets the outer scope (this@perform), not runBlocking's own. The wait then joins
   * every child of that scope's job, for up to 30000 ms, so the work the action launched has
   * finished before any assertion runs.
   */
  private fun CoroutineScope.perform(action: CodeBlockAction, project: Project) = runBlocking {
    val chunkAction = toChunkAction(action, message, code, this@perform)!!
    chunkAction.actionPerformed(event(project))
    withTimeout(30_000) { this@perform.coroutineContext.job.children.forEach { it.join() } }
  }

  @Test
  fun `code-block buttons insert at the caret, into a scratch file and into a new file`() {
    TestIde.withProject(mapOf("src/Main.kt" to "fun main() {\n}\n")) { project ->
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val main = project.guessProjectDir()!!.findFileByRelativePath("src/Main.kt")!!
      // Opening and moving the caret happen on the Swing thread. The caret goes to offset 13, the
      // length of "fun main() {\n", which is the start of the second line.
      SwingUtilities.invokeAndWait {
        FileEditorManager.getInstance(project).openFile(main, true)
        FileEditorManager.getInstance(project).selectedTextEditor!!.caretModel.moveToOffset("fun main() {\n".length)
      }

      scope.perform(CodeBlockAction.INSERT_AT_CURSOR, project)
      // The chunk is inserted at offset 13, between the opening line and the closing brace.
      assertEquals("fun main() {\nprintln(\"hi\")\n}\n", FileDocumentManager.getInstance().getDocument(main)!!.text)

      scope.perform(CodeBlockAction.SCRATCH_FILE, project)
      // Takes the one .kt file in the scratches folder; single fails if there is none or more than
      // one.
      val scratch = Files.list(PathManager.getConfigDir().resolve("scratches")).use { it.toList() }.single { it.toString().endsWith(".kt") }
      assertEquals(code.text, Files.readString(scratch))

      // A new file goes next to the file of the selected editor.
      SwingUtilities.invokeAndWait { FileEditorManager.getInstance(project).openFile(main, true) }
      scope.perform(CodeBlockAction.NEW_FILE, project)
      // Snippet.kt must sit in src, next to Main.kt, and must hold the chunk's exact text.
      val newFile = main.parent!!.findChild("Snippet.kt")
      assertNotNull(newFile)
      assertEquals(code.text, String(newFile!!.contentsToByteArray()))
      assertTrue(FileEditorManager.getInstance(project).isFileOpen(newFile))
    }
  }
}
