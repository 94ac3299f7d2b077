/*
 * Runs a change review with the local ModelServer's Anthropic protocol as the model provider.
 * Setup stores a remote provider with an API key and its fetched models, all enabled, and then
 * waits for the Anthropic backend to become Available. The review is launched from the changes
 * drawer for one modified file. The test polls the change_review folder for the finished review
 * file, checks the conversations saved beside it and loads it into a session. Last, it runs a fix
 * suggestion agent on that session's state.
 */
package com.google.tools.aiplugin.editor.changereview

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.anthropic.AnthropicChatModelProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.ChangesDrawerReviewLauncher
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.permissions.PermissionPolicy
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.tools.aiplugin.editor.changereview.agent.FixSuggestionAgent
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionImpl
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** A review launched from the agent changes drawer: generated, saved, loaded again; and its fix suggestions applied. */
class ChangeReviewTest {
  @Test
  fun `a review from the changes drawer runs both steps, is saved with its conversations and loads again, and a fix suggestion is applied`() {
    ModelServer().start().use { server ->
      TestIde.application()
      // The user has set up a model provider (here the stand-in server's Anthropic protocol).
      val anthropic = ChatModelProvider.allProviders.filterIsInstance<AnthropicChatModelProvider>().single()
      val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = server.baseUrl, schema = ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC))
      runBlocking {
        RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, "sk-ant")
        // Models are fetched from the local server, and each is copied with enabled set to true
        // before being stored on the provider.
        provider.modelList = anthropic.fetchModels(provider.providerUUID, server.baseUrl, "sk-ant", "").map { it.copy(enabled = true) }
        // Appends the new provider to the saved state rather than replacing that state.
        ModelDataStateManager.getInstance().let { it.saveState(it.loadState() + provider) }
        // Waits up to 30 seconds for the Anthropic backend's state flow to report Available, and
        // fails by timeout otherwise.
        withTimeout(30_000) { ModelApiProvider.EP_NAME.extensionList.single { it.id == "com.android.studio.ml.backends.anthropic.Anthropic" }.state.first { it is ModelApiProviderState.Available } }
      }
      TestIde.withProject(mapOf("src/Greeter.kt" to "fun greet() = \"hello\"\n")) { project ->
        PermissionSettings.getPermissionSettings(project).apply { agentMode = PermissionPolicy.AgentMode.FULL_YOLO }.store()
        val file = LocalFileSystem.getInstance().refreshAndFindFileByPath("${project.basePath}/src/Greeter.kt")!!
        // The ModifiedFile text is the file's content before the change. In the loaded session it
        // becomes originalContent, and the text on disk becomes newContent.
        ChangesDrawerReviewLauncher.getInstance()!!.launchReview("trajectory-1", project, listOf(ChangesDrawerReviewLauncher.ModifiedFile(file, "fun greet() = \"hi\"\n")))

        val dir = ProjectUtil.getProjectDataPath(project, "change_review")
        val reviewFile = runBlocking {
          withTimeout(60_000) {
            while (true) {
              // A .changereview file counts as finished only once its JSON holds a
              // changeReviewData object. The loop checks every 100 ms for up to 60 seconds.
              val done = if (Files.isDirectory(dir)) Files.list(dir).use { s -> s.toList() }.firstOrNull { it.toString().endsWith(".changereview") && Files.readString(it).contains("\"changeReviewData\":{") } else null
              if (done != null) return@withTimeout done
              delay(100)
            }
            // This line never runs. Being of type Nothing, it leaves the returned path as the only
            // result type the block can yield.
            @Suppress("UNREACHABLE_CODE") error("")
          }
        }
        // Both steps' conversations are kept next to the review; the analysis read the diff.
        val conversations = dir.resolve("${reviewFile.fileName}.conversations")
        // The saved conversation is JSON, so the quotes in the removed diff line appear escaped.
        assertTrue(Files.readString(conversations.resolve("analysis")).contains("-fun greet() = \\\"hi\\\""), "analysis saw the diff")
        assertTrue(Files.exists(conversations.resolve("generation")))

        val session = ChangeReviewSessionImpl.loadFromFile(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(reviewFile)!!, project, CoroutineScope(Dispatchers.Default))
        assertEquals(ReviewGenerationProgress.COMPLETE, session.state.generationProgress.value)
        // One change, from the drawer's text "hi" to the disk text "hello".
        assertEquals(listOf("fun greet() = \"hi\"\n" to "fun greet() = \"hello\"\n"), session.state.fileChanges.map { it.originalContent to it.newContent })
        // The stand-in is no model: it never calls the review tools, so the report is empty.
        assertEquals(ChangeReviewData("", emptyList()), session.state.changeReviewData.value)

        // The snippet is a call write_file line holding the file's path and its old text. The
        // assertions below expect running it to restore "hi" and mark the suggestion COMPLETED.
        val fix = ChangeReviewData.ThemeSnippetSuggestionElement("theme0.1", "Keep the old greeting", "call write_file {\"absolutePath\": \"${file.path}\", \"text\": \"fun greet() = \\\"hi\\\"\\n\"}")
        runBlocking { FixSuggestionAgent(project, session.state, session.metadata, listOf(fix)).runAgent() }
        assertEquals(mapOf(fix.id to FixState.COMPLETED), session.state.suggestionFixStates.value)
        assertEquals("fun greet() = \"hi\"\n", Files.readString(file.toNioPath()))
      }
    }
  }
}
