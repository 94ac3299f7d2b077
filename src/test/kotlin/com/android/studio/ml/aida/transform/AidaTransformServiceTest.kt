/*
 * Tests two editor features backed by the first-party model, both ending in a diff session opened
 * by BotDiffLauncher: documenting a selected function and applying a chat code block to the open
 * file. withFirstParty points the provider at a local model server, signs in, marks onboarding
 * done with context always shared, and waits until that provider is active. awaitDiff then waits
 * for the one session and reads its proposed text. The server echoes the request, so the expected
 * text shows the prompt each feature built and the files it attached.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.action.transform.DocumentElementAction
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.diff.BotSimpleDiffRequest
import com.android.studio.ml.bot.parse.BotCodeParserImpl
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.toChunkAction
import com.android.studio.ml.SmlMetadata
import com.android.tools.analytics.AnalyticsSettings
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.guessProjectDir
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import testsupport.editorPopupEvent

/**
 * Both tests share the setup and diff lookup below and differ only in how the request starts: an
 * editor popup action or a chat code-block action.
 */
class AidaTransformServiceTest {
  /**
   * Line index 2 is the greet function, indented four spaces, below the one-line KDoc that the
   * documentation test expects to see replaced.
   */
  private val code = "class Greeter {\n    /** Says hi. */\n    fun greet(name: String) = println(\"hi \$name\")\n}\n"

  /** Runs [body] on a project of [files] with the first-party provider active, signed in and onboarded. */
  private fun withFirstParty(files: Map<String, String>, body: (Project, ModelServer) -> Unit) {
    ModelServer().start().use { server ->
      System.setProperty(AidaEndpoint.URL_PROPERTY, server.baseUrl)
      System.setProperty("studiobot.flags.aiCodeBackend", "false")
      TestIde.withProject(files) { project ->
        val settings = StudioBotAppSettings.getInstance()
        val onboarded = settings.isOnboardingCompleted.value
        // The active provider switches asynchronously after these settings change, so the wait
        // below polls every 20 ms for up to 30 s until it is the first-party one.
        Authenticator.current().logIn()
        settings.setIsOnboardingCompleted(true)
        settings.setContextSharingMode(ContextSharingMode.AlwaysShare)
        try {
          runBlocking { withTimeout(30_000) { while (ActiveModelProvider.getInstance().modelProvider.value !is AidaModelProvider) delay(20) } }
          body(project, server)
        } finally {
          // Consent is cleared here rather than in each test, so a failing test cannot leave it on
          // for the next; the onboarding flag goes back to its earlier value.
          System.clearProperty(AnalyticsSettings.PROPERTY)
          Authenticator.current().logOut()
          settings.setIsOnboardingCompleted(onboarded)
          System.clearProperty("studiobot.flags.aiCodeBackend")
        }
      }
    }
  }

  /** The one transform session the launcher opens; its right side once it has shown. */
  private fun awaitDiff(): Pair<Disposable, String> {
    // Polls the launcher until a session exists; single() fails if a feature opened more than one.
    // The session's only request must be a simple bot diff, whose content2 is the proposed right
    // side.
    val launcher = BotDiffLauncher.INSTANCE
    val session = runBlocking { withTimeout(30_000) { while (launcher.sessions.isEmpty()) delay(20) }; launcher.sessions.single() }
    val diff = session.session.currentEntry.diffRequestChain.requests.single() as BotSimpleDiffRequest
    return session to diff.baseDiff.content2.text
  }

  @Test
  fun `documenting the selected function shows a diff with the first-party model's comment in place of the old one, reported with consent`() {
    withFirstParty(mapOf("src/Greeter.kt" to code)) { project, server ->
      // The user agreed to send usage statistics (the host's consent).
      System.setProperty(AnalyticsSettings.PROPERTY, "true")
      val file = project.guessProjectDir()!!.findFileByRelativePath("src/Greeter.kt")!!
      val event = editorPopupEvent(project, file) { editor ->
        // The whole line of the function, with its indent.
        val line = code.lines()[2]
        val start = code.indexOf(line)
        editor.selectionModel.setSelection(start, start + line.length + 1)
      }
      // The action is taken from ActionManager, so the instance registered as
      // StudioBot.DocumentElement is the one run, on the event-dispatch thread.
      val action = ActionManager.getInstance().getAction("StudioBot.DocumentElement") as DocumentElementAction
      SwingUtilities.invokeAndWait { action.actionPerformed(event) }
      val (session, text) = awaitDiff()
      // The class and function stay as they were; where the old one-line comment stood, the answer
      // appears wrapped as a KDoc block, its lines showing the prompt sent and the file attached.
      assertEquals(
        "class Greeter {\n    /**\n" +
          "     * You asked: Write the KDoc comment of the selected code. Only output the comment itself.\n" +
          "     * Files: src/Greeter.kt\n     */\n    fun greet(name: String) = println(\"hi \$name\")\n}\n",
        text,
      )
      // The session is disposed on the event-dispatch thread before the wait below.
      SwingUtilities.invokeAndWait { Disposer.dispose(session) }
      // The closed session reports the diff shown to the first-party server as the transform's impression.
      runBlocking { withTimeout(30_000) { while (server.aida.clientEvents.none { it.generateCodeClientEvent?.userImpression != null }) delay(20) } }
    }
  }

  @Test
  fun `Apply changes of a chat code block shows the first-party model's integration into the open file as a diff`() {
    // Main.kt starts as an empty main function; the assertion below expects the answer to replace
    // the whole file text.
    withFirstParty(mapOf("src/Main.kt" to "fun main() {\n}\n")) { project, server ->
      val file = project.guessProjectDir()!!.findFileByRelativePath("src/Main.kt")!!
      // Apply changes goes into the editor on screen.
      lateinit var frame: JFrame
      // The file is opened and its editor placed in a visible frame on the event-dispatch thread,
      // so selectedTextEditor is the Main.kt editor.
      SwingUtilities.invokeAndWait {
        FileEditorManager.getInstance(project).openFile(file, true)
        frame = JFrame().apply { add(FileEditorManager.getInstance(project).selectedTextEditor!!.component); pack(); isVisible = true }
      }
      // The chat parses an answer's Kotlin block into its top-level pieces and offers Apply changes.
      val block = "import java.time.LocalDate\n\n// Today.\nfun today() = LocalDate.now()\nclass Day\nprintln(today())\n"
      // The chunk id c1 is used again for the BotResponse the action below is built for.
      val chunk = BotCodeParserImpl().parseCode(block, "c1", MimeType.KOTLIN, project, SmlMetadata.NONE)
      // Expected in source order: the import, the // comment, fun today, class Day, and the
      // top-level println as a BLOCK.
      assertEquals(
        listOf(CodeFragmentType.IMPORTS, CodeFragmentType.COMMENT, CodeFragmentType.DECLARATION, CodeFragmentType.CLASS, CodeFragmentType.BLOCK),
        chunk.fragments.map { it.type },
      )
      assertTrue(CodeBlockAction.APPLY_CHANGES in chunk.actions)
      // The !! asserts that an action was built; the event's data context answers only the project
      // key.
      val action = toChunkAction(CodeBlockAction.APPLY_CHANGES, ComposeMessage.BotResponse(1, "c1"), chunk, CoroutineScope(Dispatchers.Default))!!
      val event = AnActionEvent.createFromDataContext("chat", null, DataContext { if (it == CommonDataKeys.PROJECT.name) project else null })
      assertTrue(action.isEnabled(event))
      SwingUtilities.invokeAndWait { action.actionPerformed(event) }
      val (session, text) = awaitDiff()
      // The stand-in model's answer to the "Apply Changes:" request on the open file becomes the file's new text.
      assertEquals("You asked: Apply Changes:\nFiles: src/Main.kt", text)
      // Without the user's usage-statistics consent, the button pressed is not reported.
      assertEquals(emptyList<Any>(), server.aida.clientEvents)
      // The session and frame are disposed on the event-dispatch thread, before the project
      // closes.
      SwingUtilities.invokeAndWait { Disposer.dispose(session); frame.dispose() }
    }
  }
}
