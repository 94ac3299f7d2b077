package com.android.studio.ml.bot.ui.compose.timeline.agent

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.toContextDrawerAttachment
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer

/** The context drawer takes what the user adds to the context and sends it with the query; the usage indicator and "Compress now". */
class ContextDrawerAndUsageTest {
  private suspend fun until(condition: () -> Boolean) = withTimeout(30_000) { while (!condition()) delay(20) }

  @Test
  fun `a file added to the context goes with the query and is kept on disk, and the context usage shows with Compress now`() {
    ModelServer().start().use { server ->
      withServerModels(server, mapOf("src/Shapes.kt" to "class Circle\n", "src/Gone.kt" to "class Gone\n")) { project ->
        val agent = project.service<ComposeAgentTimelineController>()
        val drawer = agent.contextDrawerController.state
        val shapes = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/src/Shapes.kt")!!
        val gone = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/src/Gone.kt")!!
        val persister = ContextDrawerPersister.getInstance()
        val store = PathManager.getSystemDir().resolve("caches").resolve("gemini-context-drawer.txt").toFile()
        // What is added while the kept list is still being read is kept after it, and written too.
        persister.addAttachments(listOf(shapes.toContextDrawerAttachment(project, null, true), gone.toContextDrawerAttachment(project, null, true)))
        until {
          drawer.userAttachments.filterIsInstance<LocalFileAttachment>().any { it.path.toString() == shapes.path } &&
            shapes.path in runCatching { store.readText() }.getOrDefault("")
        }

        // A file that is gone is dropped from the kept attachments.
        File(gone.path).delete()
        persister.removeInvalidAttachments(project)
        until { persister.allUserAttachments.value.none { (it as? LocalFileAttachment)?.path?.toString() == gone.path } && runCatching { store.readText() }.getOrNull()?.let { gone.path !in it } == true }

        // With the user's consent to share context, the drawer's files go with the query (read once the answer is whole).
        StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.AlwaysShare)
        agent.submitQuery("What does this file do?").join()
        val answer = agent.awaitMessages { !agent.conversationCollector.isBusyReceiving.value && it.size == 2 && it.last().chunks.any { c -> c is ComposeChunk.UnifiedMarkdown } }
          .last().chunks.filterIsInstance<ComposeChunk.UnifiedMarkdown>().first().rawMarkdown
        assertTrue("Shapes.kt" in answer, answer)

        val usage = withTimeout(30_000) { while (agent.contextUsage.value == null) delay(20); agent.contextUsage.value!! }
        assertTrue(usage.usedTokens > 0 && usage.contextLength > usage.usedTokens, "$usage")
        assertTrue(usage.tokenUsageText.endsWith("% context used"), usage.tokenUsageText)

        // "Compress now" compresses the chat.
        agent.submitQuery("/compress").join()
        agent.awaitMessages { it.size == 4 && it.last().chunks.any { c -> "Compressed the chat from" in c.toString() } }
        persister.clearUserAttachments()
        StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.Unknown)
      }
    }
  }
}
