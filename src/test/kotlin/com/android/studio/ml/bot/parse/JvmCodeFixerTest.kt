/*
 * Checks that inserting a Kotlin code chunk at the editor caret also adds imports for the project
 * classes the chunk uses. The project has `Greeter` in one package, `Shape` in two packages, and
 * `Main.kt`, which already imports `java.io.File`. The test puts the caret inside `main`, runs the
 * insert action built by `toChunkAction`, waits for the coroutines that action starts in its
 * scope, and then compares the whole document text. The expected text has one new import,
 * `util.Greeter`, even though the chunk uses `Greeter` twice.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.toChunkAction
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.guessProjectDir
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** Kotlin code inserted at the caret gets imports for the project's classes it names (the registered code fixer). */
class JvmCodeFixerTest {
  @Test
  fun `inserting code at the caret imports the project classes it names, once, unless ambiguous or known`() {
    val files =
      mapOf(
        "src/app/Main.kt" to "package app\n\nimport java.io.File\n\nfun main() {\n}\n",
        "src/util/Greeter.kt" to "package util\n\nclass Greeter { fun hi() = \"hi\" }\n",
        "src/a/Shape.kt" to "package a\n\nclass Shape\n",
        "src/b/Shape.kt" to "package b\n\nclass Shape\n",
      )
    TestIde.withProject(files) { project ->
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      try {
        val main = project.guessProjectDir()!!.findFileByRelativePath("src/app/Main.kt")!!
        SwingUtilities.invokeAndWait {
          FileEditorManager.getInstance(project).openFile(main, true)
          // `indexOf("{\n") + 2` is the offset just after the opening brace and its newline, which
          // is the start of the line holding the closing brace, so the chunk lands inside the
          // body.
          FileEditorManager.getInstance(project).selectedTextEditor!!.caretModel.moveToOffset(files.getValue("src/app/Main.kt").indexOf("{\n") + 2)
        }
        val code = SmlConversation.CodeChunk("val g = Greeter()\nval h = Greeter()\nval s = Shape()\nval f = File(\"x\")\n", "c1", SmlMetadata.NONE, MimeType.KOTLIN)
        val action = toChunkAction(CodeBlockAction.INSERT_AT_CURSOR, ComposeMessage.BotResponse(1, "c1"), code, scope)!!
        // The data context answers only the project key and returns null for every other key.
        action.actionPerformed(AnActionEvent.createFromDataContext("test", null, DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }))
        // The insertion and the import step run asynchronously in the scope, so the assertion must
        // wait for every child job, bounded at 30 seconds.
        runBlocking { withTimeout(30_000) { scope.coroutineContext.job.children.forEach { it.join() } } }

        // `Shape` has two candidates (a.Shape and b.Shape), so it gets no import; `File` is
        // already imported, so it is not added again; only `util.Greeter` is added, once.
        assertEquals(
          "package app\n\nimport java.io.File\nimport util.Greeter\n\nfun main() {\n" + code.text + "}\n",
          FileDocumentManager.getInstance().getDocument(main)!!.text,
        )
      } finally {
        // Cancelling the scope stops anything the action left running, even when an assertion
        // fails.
        scope.cancel()
      }
    }
  }
}
