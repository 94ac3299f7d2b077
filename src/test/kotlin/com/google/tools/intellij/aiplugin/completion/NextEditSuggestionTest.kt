/*
 * Drives next-edit suggestions against a local ModelServer that is registered as a remote provider
 * using the OpenAI schema. withNextEditModel adds that provider to the saved model state, waits
 * until ModelManagerV1 offers a model for NextEditPrediction, runs the block, and then restores
 * the earlier state. The first test builds a SuggestionSession by hand on the Swing thread and
 * steps it through suggest, dismiss, accept, undo and redo. The second test turns on an experiment
 * flag, signs in, lets SuggestionManager create the session itself, and accepts with a Tab key
 * press. Every document write goes through WriteCommandAction on the Swing thread, and every wait
 * is bounded to 30 s.
 */
package com.google.tools.intellij.aiplugin.completion

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.Disposer
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import testsupport.waitFor

class NextEditSuggestionTest {
  // The stand-in model answers with the text after a "reply:" line of the prompt, which shows the file.
  private val code =
    """
    fun greet() = println("hi")
    /*
    reply: Say hello instead.
    ```diff
    @@ -1,1 +1,1 @@
    -fun greet() = println("hi")
    +fun greet() = println("hello")
    ```
    */
    """.trimIndent()

  /** Runs [block] with the stand-in server's model as the next-edit model. */
  private fun withNextEditModel(block: (ModelServer) -> Unit) {
    TestIde.application()
    ModelServer().start().use { server ->
      val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
      // The remote URL is the server's base URL plus "/v1", matching the OpenAI-style API path.
      val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = "${server.baseUrl}/v1", schema = ProviderData.RemoteProviderData.ApiSchema.OPENAI))
      val manager = ModelDataStateManager.getInstance()
      // The earlier state is kept so the finally block can put it back, even if the block throws.
      val before = manager.loadState()
      // The model list is fetched from the server itself, and each fetched model is copied with
      // enabled set to true.
      provider.modelList = runBlocking { openAi.fetchModels(provider.providerUUID, "${server.baseUrl}/v1", "", "") }.map { it.copy(enabled = true) }
      // The saved state is the earlier provider list with this provider appended.
      manager.saveState(before + provider)
      try {
        // Suspends until the model flow for NextEditPrediction first emits a non-null model.
        runBlocking { withTimeout(30_000) { ModelManagerV1.getInstance().getModel(Feature.NextEditPrediction).first { it != null } } }
        block(server)
      } finally {
        manager.saveState(before)
      }
    }
  }

  @Test
  fun `after an edit the next edit is suggested in the editor, dismissed, then accepted and undone`() {
    withNextEditModel {
      // Uses a SupervisorJob, so a failing child coroutine does not cancel the session's other
      // work; the scope is cancelled in the finally block.
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      try {
        TestIde.withProject(mapOf("src/Main.kt" to code)) { project ->
          // Off until the experiment, the setting and onboarding all allow it.
          assertFalse(SuggestionManager.getInstance(project).isEnabled())

          val file = project.guessProjectDir()!!.findFileByRelativePath("src/Main.kt")!!
          lateinit var session: SuggestionSession
          lateinit var listener: RecentUserActionsListener
          // The editor, the listener and the session are created on the Swing thread. The listener
          // is passed as its own parent disposable, so disposing it also removes it from the
          // document.
          SwingUtilities.invokeAndWait {
            FileEditorManager.getInstance(project).openFile(file, true)
            val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
            listener = RecentUserActionsListener(editor)
            editor.document.addDocumentListener(listener, listener)
            session = SuggestionSession(editor, listener, scope, Dispatchers.Default)
          }
          val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
          // Appends the text at the end of the document inside a write command.
          fun type(text: String) = SwingUtilities.invokeAndWait {
            WriteCommandAction.runWriteCommandAction(project) { editor.document.insertString(editor.document.textLength, text) }
          }
          // Polls every 20 ms until the session holds a valid suggestion.
          fun awaitSuggestion() = runBlocking { withTimeout(30_000) { while (!session.hasValidSuggestions()) delay(20) } }

          type("\n// edited")
          awaitSuggestion()
          assertEquals("Say hello instead.", session.suggestion!!.reason)
          SwingUtilities.invokeAndWait { session.dismissSuggestions() }
          assertNull(session.suggestion)
          // After the dismissal, the document holds only the text that was typed, and the
          // suggested diff is not applied.
          assertEquals(code + "\n// edited", editor.document.text)

          // A second edit is needed to get a new suggestion after the first was dismissed.
          type(" again")
          awaitSuggestion()
          SwingUtilities.invokeAndWait { session.acceptSuggestion() }
          // replaceFirst changes only the first println("hi"), the one on the code's first line,
          // and leaves the copy inside the diff comment unchanged.
          val accepted = code.replaceFirst("println(\"hi\")", "println(\"hello\")") + "\n// edited again"
          assertEquals(accepted, editor.document.text)
          // Undo goes back to the typed text without the suggestion, and redo applies the
          // suggestion again.
          SwingUtilities.invokeAndWait { session.undoSuggestion() }
          assertEquals(code + "\n// edited again", editor.document.text)
          SwingUtilities.invokeAndWait { session.redoSuggestion() }
          assertEquals(accepted, editor.document.text)

          // Disposing the listener also removes it from the document, because it was registered
          // with itself as the parent disposable.
          Disposer.dispose(session)
          Disposer.dispose(listener)
        }
      } finally {
        scope.cancel()
      }
    }
  }

  @Test
  fun `Tab, the accept action's shortcut, accepts the suggestion shown once signed in`() {
    // The experiment cache is reloaded after the property is set so that the flag takes effect;
    // the finally block clears the property and reloads the cache again.
    System.setProperty("aiplugin.experiment.enableIntentAwareM1", "true")
    ExperimentationCacheService.getInstance().load()
    withNextEditModel { server ->
      val previousUrl = System.getProperty(AiCodeEndpoint.URL_PROPERTY)
      // Points the code-assist endpoint at the local server; the finally block restores the
      // earlier value, or clears the property if there was none.
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      try {
        Authenticator.current().logIn()
        TestIde.withProject(mapOf("src/Main.kt" to code)) { project ->
          val manager = SuggestionManager.getInstance(project)
          // The manager is enabled only once onboarding has completed after sign-in.
          waitFor("onboarding") { manager.isEnabled() }
          val file = project.guessProjectDir()!!.findFileByRelativePath("src/Main.kt")!!
          SwingUtilities.invokeAndWait { FileEditorManager.getInstance(project).openFile(file, true) }
          val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
          // The manager creates the session for the opened editor on its own, so the test waits
          // for it.
          waitFor("the editor's session") { manager.getSession(editor) != null }
          SwingUtilities.invokeAndWait {
            WriteCommandAction.runWriteCommandAction(project) { editor.document.insertString(editor.document.textLength, "\n// edited") }
          }
          // isSessionActive turns true once a suggestion is shown in the editor.
          waitFor("a suggestion") { manager.isSessionActive() }
          val area = editor.contentComponent
          // The raw Tab key press is dispatched to the editor's content component, so it reaches
          // the accept action only through that action's shortcut.
          SwingUtilities.invokeAndWait { area.dispatchEvent(KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_TAB, '\t')) }
          assertEquals(code.replaceFirst("println(\"hi\")", "println(\"hello\")") + "\n// edited", editor.document.text)
        }
      } finally {
        Authenticator.current().logOut()
        previousUrl?.let { System.setProperty(AiCodeEndpoint.URL_PROPERTY, it) } ?: System.clearProperty(AiCodeEndpoint.URL_PROPERTY)
        System.clearProperty("aiplugin.experiment.enableIntentAwareM1")
        ExperimentationCacheService.getInstance().load()
      }
    }
  }
}
