/*
 * Drives the Generate Code context-menu action against a local code-assist server and checks the
 * diff it opens, the usage events and the quota refusal. Before each test the server starts, the
 * endpoint property points at it, and the user signs in. The test then waits until
 * AiCodeModelProvider is the active provider. After each test it signs out, turns usage tracking
 * off and closes the server. The diff's proposed text is the code that follows reply: in the
 * selected comment line. Acceptance events are read only after the diff session is disposed.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.android.studio.ml.backends.aicode.AiCodeModelProvider
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.diff.BotSimpleDiffRequest
import com.android.studio.ml.bot.diff.diffviewers.BotSplitDiffViewer
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.analytics.UsageTrackingManagementService
import com.google.tools.intellij.aiplugin.quota.QuotaService
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.diff.util.Side
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.Disposer
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import standin.modelserver.CodeAssistProtocol
import standin.modelserver.ModelServer
import testsupport.TestIde
import testsupport.editorPopupEvent
import testsupport.selectLine
import testsupport.waitFor

class AiPluginTransformServiceTest {
  /**
   * Shared by setup and teardown. The quota test starts a second server of its own.
   */
  private val server = ModelServer()

  @BeforeEach
  fun signIn() {
    server.start()
    TestIde.application()
    System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
    Authenticator.current().logIn()
    // Polls every 20 ms for up to 30 seconds, and withTimeout throws if the provider never
    // changes.
    runBlocking { withTimeout(30_000) { while (ActiveModelProvider.getInstance().modelProvider.value !is AiCodeModelProvider) delay(20) } }
  }

  @AfterEach
  fun signOut() {
    Authenticator.current().logOut()
    // Tracking is turned off again so that consent given in one test does not carry into the next.
    UsageTrackingManagementService.getInstance().setTrackingPreference(false)
    server.close()
  }

  /** Runs "Generate Code" on line [line] (0-based) of [path], as the editor's context menu does. */
  private fun generateOnLine(project: Project, path: String, line: Int) {
    val file = project.guessProjectDir()!!.findFileByRelativePath(path)!!
    val event = editorPopupEvent(project, file) { it.selectLine(line) }
    val action = ActionManager.getInstance().getAction("StudioBot.GenerateCode")!!
    // update runs on the event thread before actionPerformed and decides whether the action is
    // available for the selected line.
    SwingUtilities.invokeAndWait { action.update(event) }
    assertTrue(event.presentation.isEnabledAndVisible)
    SwingUtilities.invokeAndWait { action.actionPerformed(event) }
  }

  @Test
  fun `generating code from a comment shows the code-assist server's change as a diff, and accepting it is reported with consent`() {
    val code = "package demo\n\n// reply: fun square(x: Int) = x * x\n"
    TestIde.withProject(mapOf("src/Calc.kt" to code)) { project ->
      UsageTrackingManagementService.getInstance().setTrackingPreference(true)
      // Events sent before this point are skipped later with drop(before).
      val before = UsageTrackerService.getInstance().sentEvents.size
      generateOnLine(project, "src/Calc.kt", 2)
      val launcher = BotDiffLauncher.INSTANCE
      waitFor("the diff") { launcher.sessions.isNotEmpty() }
      val session = launcher.sessions.single()
      val diff = session.session.currentEntry.diffRequestChain.requests.single() as BotSimpleDiffRequest
      // content2 is the right side of the diff: the reply: comment line is replaced by the code
      // that followed it.
      assertEquals("package demo\n\nfun square(x: Int) = x * x\n", diff.baseDiff.content2.text)

      // Accepting every change writes the proposed text into the file's document.
      SwingUtilities.invokeAndWait { (session.viewer as BotSplitDiffViewer).acceptAllChanges() }
      val file = project.guessProjectDir()!!.findFileByRelativePath("src/Calc.kt")!!
      assertEquals("package demo\n\nfun square(x: Int) = x * x\n", FileDocumentManager.getInstance().getDocument(file)!!.text)
      // The accepted event is looked for only after the session is disposed.
      SwingUtilities.invokeAndWait { Disposer.dispose(session) }
      val accepted = UsageTrackerService.getInstance().sentEvents.drop(before).single { it.name == "cloudcode.aipp.transform.accepted" }
      // Worked numbers: one changed line gives totalLines 1, and acceptAllChanges gives
      // fullAccepted "true".
      assertEquals("true", accepted.data["fullAccepted"])
      assertEquals(1, accepted.data["totalLines"])
    }
  }

  @Test
  fun `past the free tier's quota the transform is refused, the quota is marked used up, an error is shown and no diff opens`() {
    // With a limit of one request, the first transform succeeds and the second gets status 429.
    System.setProperty(CodeAssistProtocol.FREE_TIER_REQUESTS_PROPERTY, "1")
    // The property is cleared even if start fails, so only this server gets the limit.
    val limited = try { ModelServer().start() } finally { System.clearProperty(CodeAssistProtocol.FREE_TIER_REQUESTS_PROPERTY) }
    limited.use {
      // Overrides the URL that signIn set, for this test only.
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, limited.baseUrl)
      TestIde.withProject(mapOf("src/Calc.kt" to "// reply: val one = 1\n")) { project ->
        val launcher = BotDiffLauncher.INSTANCE
        generateOnLine(project, "src/Calc.kt", 0)
        waitFor("the first diff") { launcher.sessions.isNotEmpty() }
        assertNull(QuotaService.getInstance().completionQuotaExhausted.value)
        // Disposes the first diff so that the final isEmpty check concerns only the refused
        // request.
        SwingUtilities.invokeAndWait { launcher.sessions.toList().forEach { Disposer.dispose(it) } }

        // Notifications sent before this point are skipped with drop(notified).
        val notified = Notifications.Bus.sent.size
        generateOnLine(project, "src/Calc.kt", 0)
        waitFor("the refusal") { QuotaService.getInstance().completionQuotaExhausted.value != null }
        assertEquals(429, QuotaService.getInstance().completionQuotaExhausted.value!!.statusCode)
        waitFor("the error shown") { Notifications.Bus.sent.drop(notified).any { it.first.type == NotificationType.ERROR } }
        // The code-assist error handler's message: the server's own for a refusal it explains.
        val error = Notifications.Bus.sent.drop(notified).first { it.first.type == NotificationType.ERROR }.first
        assertEquals("Request Failed" to "Free tier quota exceeded", error.title to error.content)
        assertTrue(launcher.sessions.isEmpty())
      }
    }
  }

  @Test
  fun `accepting one change of the diff is reported as a partial acceptance with the lines taken`() {
    TestIde.withProject(mapOf("src/Calc.kt" to "// reply: val one = 1\n")) { project ->
      UsageTrackingManagementService.getInstance().setTrackingPreference(true)
      val before = UsageTrackerService.getInstance().sentEvents.size
      generateOnLine(project, "src/Calc.kt", 0)
      val launcher = BotDiffLauncher.INSTANCE
      waitFor("the diff") { launcher.sessions.isNotEmpty() }
      val session = launcher.sessions.single()
      val viewer = session.viewer as BotSplitDiffViewer
      // Takes the single change from the right side inside a write command, rather than accepting
      // everything at once.
      SwingUtilities.invokeAndWait { WriteCommandAction.runWriteCommandAction(project) { viewer.replaceChange(viewer.diffChanges.single(), Side.RIGHT) } }
      SwingUtilities.invokeAndWait { Disposer.dispose(session) }
      val accepted = UsageTrackerService.getInstance().sentEvents.drop(before).single { it.name == "cloudcode.aipp.transform.accepted" }
      // Taking a change one at a time is reported as not fully accepted, with the one line taken
      // counted in acceptedLines.
      assertEquals("false", accepted.data["fullAccepted"])
      assertEquals(1, accepted.data["acceptedLines"])
    }
  }
}
