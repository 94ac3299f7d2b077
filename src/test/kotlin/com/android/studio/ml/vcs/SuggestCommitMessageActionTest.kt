/*
 * Tests the suggest-commit-message action against a local model server through the Anthropic
 * backend. The test commits files with git, then changes some and adds one. It ticks a subset of
 * the changes in a commit dialog and sets the action's prompt to a template that the server
 * answers with the filled text. The message written into the dialog shows that the unticked and
 * .aiexcluded changes were left out, and that the repository's past message was sent as an
 * example. The last part checks that the action turns disabled when context sharing is off.
 */
package com.android.studio.ml.vcs

import com.android.studio.ml.backends.anthropic.AnthropicChatModelProvider
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.templates.PromptTemplateScheme
import com.android.studio.ml.templates.PromptTemplatesManager
import com.android.studio.ml.vcs.action.SuggestCommitMessageAction
import com.android.studio.ml.ChatModelProvider
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.ide.CommitDialog
import standin.modelserver.ModelServer
import testsupport.TestIde

/**
 * With one test instance per class, the server field is created once and stop can be a plain
 * member function for AfterAll.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SuggestCommitMessageActionTest {
  private val server = ModelServer().start()

  @AfterAll fun stop() = server.close()

  /**
   * The name and email are passed with -c so commits work without a global git identity; stderr is
   * merged into the output that the check shows on a non-zero exit.
   */
  private fun git(dir: File, vararg args: String) {
    val process = ProcessBuilder(listOf("git", "-c", "user.name=Dev", "-c", "user.email=dev@example.com") + args).directory(dir).redirectErrorStream(true).start()
    val out = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "git ${args.toList()}: $out" }
  }

  @Test
  fun `suggests a commit message for the ticked changes, from the editable prompt, without excluded files`() {
    TestIde.application()
    val anthropic = ChatModelProvider.allProviders.filterIsInstance<AnthropicChatModelProvider>().single()
    val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = server.baseUrl, schema = ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC))
    val manager = ModelDataStateManager.getInstance()
    // The providers saved before the test are put back in the finally block.
    val before = manager.loadState()
    runBlocking {
      RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, "sk-ant")
      provider.modelList = anthropic.fetchModels(provider.providerUUID, server.baseUrl, "sk-ant", "").map { it.copy(enabled = true) }
      manager.saveState(before + provider)
      val models = ModelApiProvider.EP_NAME.extensionList.single { it.id == "com.android.studio.ml.backends.anthropic.Anthropic" }
      // Waits until the backend turns Available, or fails after 30 seconds.
      withTimeout(30_000) { models.state.first { it is ModelApiProviderState.Available } }
    }
    StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.AlwaysShare)
    // .aiexclude lists secret.txt, so its changes must never reach the model.
    val files = mapOf("a.txt" to "hello\n", "b.txt" to "bee\n", ".aiexclude" to "secret.txt\n", "secret.txt" to "old\n")
    try {
      TestIde.withProject(files) { project ->
        val root = File(project.basePath!!)
        git(root, "init", "-q")
        git(root, "add", "-A")
        // After this commit the later edits show as a diff, and "Initial import" is the repository
        // message available as an example.
        git(root, "commit", "-q", "-m", "Initial import\n\nThe first files.")
        File(root, "a.txt").writeText("hello world\n")
        File(root, "b.txt").writeText("bumblebee\n")
        File(root, "secret.txt").writeText("password\n")
        // a, b and secret are modified and c is new, so the dialog lists four changes.
        File(root, "c.txt").writeText("new file\n")
        PromptTemplatesManager.getInstance(project).setBuiltInPrompt(
          SuggestCommitMessageAction.PromptProvider.GROUP,
          SuggestCommitMessageAction.PromptProvider.SUGGEST_COMMIT_PROMPT_ID,
          PromptTemplateScheme.IDE,
          "reply: Greet the world\n\n\$COMMIT_DIFF\nExamples:\n\$SAMPLE_COMMIT_MESSAGES",
        )

        val dialog = CommitDialog(project)
        // b.txt stays unticked; secret.txt is ticked but excluded by .aiexclude.
        dialog.include("a.txt", "c.txt", "secret.txt")
        val action = ActionManager.getInstance().getAction("StudioBot.SuggestCommitMessage")!!
        // Each call builds a fresh event on the dialog's data context, so update and
        // actionPerformed work on their own presentations.
        fun event() = AnActionEvent.createFromDataContext("CommitMessage", null, dialog.dataContext)
        val update = event()
        SwingUtilities.invokeAndWait { action.update(update) }
        // If the action is disabled, the presentation description shows why.
        assertTrue(update.presentation.isEnabled, update.presentation.description)

        SwingUtilities.invokeAndWait { action.actionPerformed(event()) }
        runBlocking {
          withTimeout(30_000) {
            // The action runs in the background; the loop polls every 50 ms until the action's
            // project key is cleared and the message box has text, or fails after 30 seconds.
            while (project.getUserData(SuggestCommitMessageAction.KEY) != null || dialog.commitMessage.text.isEmpty()) delay(50)
          }
        }
        val message = dialog.commitMessage.text
        assertTrue(message.startsWith("Greet the world\n"), message)
        // The diff shows the ticked changes: the edited a.txt and the new c.txt.
        assertTrue(message.contains("+hello world") && message.contains("+new file"), message)
        assertFalse(message.contains("bumblebee"), "an unticked change was sent: $message")
        assertFalse(message.contains("password"), "an .aiexclude'd file was sent: $message")
        assertTrue(message.contains("Initial import"), "the repository's messages are the examples: $message")
        // When the action is finished the dialog's loading panel is no longer shown.
        assertFalse(dialog.loadingPanel.isLoading)

        // With code sharing off the action is disabled and says why.
        StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.NeverShare)
        val off = event()
        SwingUtilities.invokeAndWait { action.update(off) }
        assertFalse(off.presentation.isEnabled)
        // The description is the reason shown while the action is disabled.
        assertEquals("Not available: code sharing is off for this project", off.presentation.description)
      }
    } finally {
      // Restores the saved providers even if the project block threw.
      manager.saveState(before)
    }
  }
}
