/*
 * Exercises transform sessions, the diff views that show proposed edits. The first test builds a
 * TransformResult by hand with one edited file and one new file and opens it through
 * BotDiffLauncher. It accepts one change and then all of them, creates the new file, and appends a
 * refined result to step through versions with the Back and Browse actions. The second test runs
 * the document-element action against a local model server, refines the result with a follow-up
 * prompt and steps back. Both dispose the session editor in finally, and the second also logs out
 * and clears the backend flag.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.diff.actions.RefinePromptAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataProvider
import kotlinx.coroutines.withTimeout
import standin.modelserver.ModelServer
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.bot.diff.actions.SessionBackAction
import com.android.studio.ml.bot.diff.actions.SessionBrowseAction
import com.android.studio.ml.bot.diff.actions.sessionEntryCallback
import com.android.studio.ml.bot.diff.diffviewers.BotSplitDiffViewer
import com.intellij.diff.util.Side
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde
import testsupport.editorPopupEvent
import testsupport.waitFor

class TransformSessionTest {
  @Test
  fun `a transform session shows each file's diff, takes one change or all, creates new files, and steps through versions`() {
    TestIde.withProject(mapOf("src/Greeter.kt" to "a\nb\nc\n")) { project ->
      val dir = project.guessProjectDir()!!
      val file = dir.findFileByRelativePath("src/Greeter.kt")!!
      val newPath = dir.toNioPath().resolve("src/New.kt")
      val request = TransformRequest.CustomTransform("make it louder", emptyList())
      // Against a\nb\nc\n, the edited text turns b into B and appends d, which gives two separate
      // changes; the new file does not exist on disk yet.
      val result = TransformResult(request, modifiedFiles = listOf(ModifiedFile.EditedFile(file, "a\nB\nc\nd\n"), ModifiedFile.NewFile(newPath.toString(), "new\n")))
      lateinit var editor: TransformSessionEditor
      SwingUtilities.invokeAndWait { editor = BotDiffLauncher.INSTANCE.showTransformSession(project, result) }
      val document = FileDocumentManager.getInstance().getDocument(file)!!
      try {
        val session = editor.session
        // The viewer fills asynchronously; the identity check ensures this exact result object is
        // the one shown.
        waitFor("the session shown") { session.displayedResult() === result }

        // The edited file first: "b" became "B" and "d" was added, as two changes.
        val viewer = editor.viewer as BotSplitDiffViewer
        assertEquals(2, viewer.diffChanges.size)
        // Replacing change 0 from the right side inside a write command applies only the b-to-B
        // edit, leaving the appended d unapplied.
        SwingUtilities.invokeAndWait { WriteCommandAction.runWriteCommandAction(project) { viewer.replaceChange(viewer.diffChanges[0], Side.RIGHT) } }
        assertEquals("a\nB\nc\n", document.text)
        assertTrue(session.hasAnyAcceptance())
        // The viewer recomputes its changes asynchronously after the edit.
        waitFor("one change left") { viewer.diffChanges.size == 1 }
        SwingUtilities.invokeAndWait { viewer.acceptAllChanges() }
        assertEquals("a\nB\nc\nd\n", document.text)
        waitFor("no change left") { viewer.diffChanges.isEmpty() && !viewer.canAcceptAllChanges() }
        // The report must hold an AcceptAll event for this result; getValue throws if the result
        // has no entry.
        waitFor("accept-all reported") { session.buildReport().events.getValue(result).any { it is TransformResultEvent.AcceptAll } }

        // The new file: accepting its text creates it on disk.
        SwingUtilities.invokeAndWait { editor.showRequest(1) }
        val newViewer = editor.viewer as BotSplitDiffViewer
        // The new file's diff is a single addition, so accept-all is available.
        assertTrue(newViewer.canAcceptAllChanges())
        SwingUtilities.invokeAndWait { newViewer.acceptAllChanges() }
        // Accepting creates the file asynchronously, so the test waits for it on disk.
        waitFor("the new file") { Files.exists(newPath) }
        assertEquals("new\n", Files.readString(newPath))

        // A refinement adds version 1.1; Back returns to 1.
        val refined = TransformResult(request, query = "even louder", modifiedFiles = listOf(ModifiedFile.EditedFile(file, "A\nB\nC\nD\n")), regenerationCount = 1)
        // Appending from position 0 places the refined entry after the first version and shows it.
        SwingUtilities.invokeAndWait { session.appendFromCurrentPosition(TransformSession.Entry.fromResult(project, refined, session.sessionEntryCallback())) }
        waitFor("the refined result shown") { session.displayedResult() === refined }
        val back = SessionBackAction(session)
        val browse = SessionBrowseAction(session)
        // Each update writes into the event's presentation, so every check gets a fresh event.
        val event = { AnActionEvent.createFromDataContext("TransformSession", null, DataContext.EMPTY_CONTEXT) }
        val browseEvent = event().also { browse.update(it) }
        assertEquals("1.1: even louder", browseEvent.presentation.text)
        val backEvent = event().also { back.update(it) }
        assertTrue(backEvent.presentation.isEnabled)
        SwingUtilities.invokeAndWait { back.actionPerformed(backEvent) }
        // Position 0 is the first version; everything in it was already accepted, so its diff
        // shows no changes.
        assertEquals(0, session.position)
        waitFor("version 1 shown again") { (editor.viewer as BotSplitDiffViewer).diffChanges.isEmpty() }
        // Back is disabled at the first entry.
        assertFalse(event().also { back.update(it) }.presentation.isEnabled)
      } finally {
        SwingUtilities.invokeAndWait { Disposer.dispose(editor) }
      }
    }
  }

  @Test
  fun `a document-comment transform opens a session whose result is refined by a follow-up prompt and stepped back`() {
    ModelServer().start().use { server ->
      System.setProperty(AidaEndpoint.URL_PROPERTY, server.baseUrl)
      System.setProperty("studiobot.flags.aiCodeBackend", "false")
      val code = "class Greeter {\n    fun greet(name: String) = println(\"hi \$name\")\n}\n"
      TestIde.withProject(mapOf("src/Greeter.kt" to code)) { project ->
        Authenticator.current().logIn()
        StudioBotAppSettings.getInstance().setIsOnboardingCompleted(true)
        StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.AlwaysShare)
        // The provider switches after login, so the test polls until AidaModelProvider is active.
        runBlocking { withTimeout(30_000) { while (ActiveModelProvider.getInstance().modelProvider.value !is AidaModelProvider) delay(20) } }
        val file = project.guessProjectDir()!!.findFileByRelativePath("src/Greeter.kt")!!
        // Selects the five characters of greet, as in the other document-element test.
        val event = editorPopupEvent(project, file) { it.selectionModel.setSelection(code.indexOf("greet("), code.indexOf("greet(") + 5) }
        SwingUtilities.invokeAndWait { ActionManager.getInstance().getAction("StudioBot.DocumentElement")!!.actionPerformed(event) }
        val launcher = BotDiffLauncher.INSTANCE
        // The launcher opens the session asynchronously after the action runs.
        runBlocking { withTimeout(30_000) { while (launcher.sessions.isEmpty()) delay(20) } }
        val editor = launcher.sessions.single()
        try {
          val session = editor.session
          val refine = RefinePromptAction(session)
          // The data context forwards each lookup to the editor component's DataProvider, so the
          // action sees the session's data.
          val sessionEvent = AnActionEvent.createFromDataContext("TransformSession", null, DataContext { id -> (editor.component as DataProvider).getData(id) })
          refine.update(sessionEvent)
          assertTrue(sessionEvent.presentation.isEnabled)
          // The refined text is expected to contain the comment written after reply: in this
          // prompt.
          refine.doRefineAndUpdateTransformSession(sessionEvent, editor, "reply: /** Greets [name] warmly. */", session, project)
          waitFor("the refined version") { session.size == 2 }
          // content2 is the right-hand side of the diff, the proposed text of the current version.
          val refined = (session.currentEntry.diffRequestChain.requests.single() as BotSimpleDiffRequest).baseDiff.content2.text
          assertTrue("Greets [name] warmly." in refined, refined)
          // The second version's display query is numbered 2.
          assertTrue(session.getCurrentIndexedDisplayQuery().startsWith("2: "))
          // Back shows the first version again.
          val back = SessionBackAction(session)
          SwingUtilities.invokeAndWait { back.actionPerformed(sessionEvent) }
          waitFor("version 1") { session.position == 0 }
        } finally {
          SwingUtilities.invokeAndWait { Disposer.dispose(editor) }
          Authenticator.current().logOut()
          System.clearProperty("studiobot.flags.aiCodeBackend")
        }
      }
    }
  }
}
