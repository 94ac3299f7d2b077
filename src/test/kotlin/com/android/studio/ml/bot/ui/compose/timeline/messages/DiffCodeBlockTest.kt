/*
 * Checks the text the Compose timeline draws for a chat answer that holds a diff code block. A
 * remote OpenAI-schema provider aimed at a local ModelServer is saved as the only provider, and a
 * query whose text after "reply: " carries the diff is submitted. The test waits until the
 * timeline holds two messages and is no longer receiving. Only then is an offscreen scene built,
 * rendered and searched until the folded block text appears.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.use
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineScreen
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.openapi.components.service
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** A diff code block in a chat answer is drawn as a diff: markers gone, hunk headers folded. */
class DiffCodeBlockTest {
  @Test
  fun `an answer's diff block shows the lines without their markers and each hunk header as hidden lines`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        runBlocking {
          val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
          val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = "${server.baseUrl}/v1", schema = ProviderData.RemoteProviderData.ApiSchema.OPENAI))
          RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, "sk-test")
          provider.modelList = openAi.fetchModels(provider.providerUUID, "${server.baseUrl}/v1", "sk-test", "").map { it.copy(enabled = true) }
          // Saving a one-element list replaces every saved provider, so only this server's models
          // can answer.
          ModelDataStateManager.getInstance().saveState(listOf(provider))
          withTimeout(30_000) { openAi.v1State.first { it is ChatModelProviderState.Available } }
          val controller = project.service<ComposeChatTimelineController>()
          // join() waits for the submission's job, but the answer may still be arriving. The loop
          // below therefore checks both the message count and the busy flag.
          controller.submitQuery("reply: Change it so:\n```diff\n--- a/src/A.kt\n+++ b/src/A.kt\n@@ -4,3 +4,3 @@\n val a = 1\n-val b = 2\n+val b = 3\n```").join()
          withTimeout(30_000) { while ((controller.timelineState.value as? TimelineState.Content)?.let { it.messages.size == 2 && !it.isBusyReceiving } != true) delay(20) }
        }
        val controller = project.service<ComposeChatTimelineController>()
        ImageComposeScene(900, 1400) { ComposeTimelineScreen(controller) }.use { scene ->
          val deadline = System.currentTimeMillis() + 30_000
          var texts = emptyList<String>()
          // Traced on the diff above: "--- a/src/A.kt" and "+++ b/src/A.kt" vanish, "@@ -4,3 +4,3
          // @@" becomes "⋮ Hidden Lines", and " val a = 1", "-val b = 2" and "+val b = 3" each
          // lose their first character. Rendering repeats every 20 ms until that text shows or 30
          // s pass. After a timeout, the assertion reports the texts collected last.
          while (System.currentTimeMillis() < deadline && texts.none { "⋮ Hidden Lines\nval a = 1\nval b = 2\nval b = 3" in it }) {
            scene.render(System.nanoTime())
            // Unmerged trees are walked, so text in nested nodes is seen on its own rather than
            // merged into a parent's.
            texts = scene.semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            Thread.sleep(20)
          }
          // The answer's block: no file header, no +/- markers, the hunk header folded.
          assertEquals("⋮ Hidden Lines\nval a = 1\nval b = 2\nval b = 3", texts.firstOrNull { it.startsWith("⋮") }, texts.toString())
        }
      }
    }
  }

  /**
   * Collects a node and all its descendants depth-first, each parent before its children.
   */
  private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
}
