/*
 * Drives the agent timeline rendered in an offscreen Compose scene. With auto-approval off, a
 * write_file tool call submitted through the agent controller waits on its card until the test
 * clicks Accept. The file is read before and after the click, so the write may happen only on
 * acceptance. Every wait goes through the testsupport helpers, which poll the scene's semantics
 * tags and texts.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.studio.ml.bot.configuration.AgentSettings
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineScreen
import com.intellij.openapi.components.service
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.await
import testsupport.awaitTags
import testsupport.awaitTexts
import testsupport.click
import testsupport.nodes

/** The agent timeline on screen: a tool call's card with its Accept button, clicked by the user. */
class ToolCallCardScreenTest {
  @Test
  fun `the tool call's card shows Accept and Reject, and Accept lets the call run`() {
    // With auto-approval off, the card holds the call for a user decision instead of running it.
    AgentSettings.getInstance().setAutoApproveEnabled(false)
    ModelServer().start().use { server ->
      withServerModels(server, mapOf("src/Notes.md" to "old\n")) { project ->
        val notes = File(project.basePath, "src/Notes.md")
        val agent = project.service<ComposeAgentTimelineController>()
        val scene = ImageComposeScene(900, 1600) { ComposeTimelineScreen(agent) }
        try {
          agent.submitQuery("call write_file {\"absolutePath\": \"${notes.path}\", \"text\": \"new\\n\"}")
          // Tags are matched by suffix because the part before ".toolCall" differs from call to
          // call. Both buttons must be present before the click.
          val tags = scene.awaitTags { tags -> tags.any { it.endsWith(".toolCall.acceptButton") } && tags.any { it.endsWith(".toolCall.rejectButton") } }
          assertEquals("old\n", notes.readText())
          scene.click(scene.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tags.first { t -> t.endsWith(".toolCall.acceptButton") } })
          scene.awaitTexts { texts -> texts.any { it.startsWith("ok: ") } }
          // The Accept button leaving the tree marks the card as settled before the file is read.
          scene.awaitTags { tags -> tags.none { it.endsWith(".toolCall.acceptButton") } }
          assertEquals("new\n", notes.readText())
        } finally {
          scene.close()
        }
      }
    }
  }
}
