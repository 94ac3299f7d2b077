package com.android.studio.ml.bot.ui.compose.timeline.agent

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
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

/** The agent timeline on screen: a tool call's card with its Accept button, clicked by the user. */
class ToolCallCardScreenTest {
  @Test
  fun `the tool call's card shows Accept and Reject, and Accept lets the call run`() {
    AgentSettings.getInstance().setAutoApproveEnabled(false)
    ModelServer().start().use { server ->
      withServerModels(server, mapOf("src/Notes.md" to "old\n")) { project ->
        val notes = File(project.basePath, "src/Notes.md")
        val agent = project.service<ComposeAgentTimelineController>()
        val scene = ImageComposeScene(900, 1600) { ComposeTimelineScreen(agent) }
        try {
          agent.submitQuery("call write_file {\"absolutePath\": \"${notes.path}\", \"text\": \"new\\n\"}")
          val tags = scene.awaitTags { tags -> tags.any { it.endsWith(".toolCall.acceptButton") } && tags.any { it.endsWith(".toolCall.rejectButton") } }
          assertEquals("old\n", notes.readText())
          scene.click(scene.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tags.first { t -> t.endsWith(".toolCall.acceptButton") } })
          scene.awaitTexts { texts -> texts.any { it.startsWith("ok: ") } }
          scene.awaitTags { tags -> tags.none { it.endsWith(".toolCall.acceptButton") } }
          assertEquals("new\n", notes.readText())
        } finally {
          scene.close()
        }
      }
    }
  }

  private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }

  private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

  private fun ImageComposeScene.click(node: SemanticsNode) {
    val at = node.boundsInRoot.center
    sendPointerEvent(PointerEventType.Move, at)
    sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
    sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary)
  }

  /** Renders frames until [condition] holds for what is on screen (picked by [of]); that. */
  private fun ImageComposeScene.await(of: (List<SemanticsNode>) -> List<String>, condition: (List<String>) -> Boolean): List<String> {
    val deadline = System.currentTimeMillis() + 30_000
    var seen = emptyList<String>()
    while (System.currentTimeMillis() < deadline) {
      render(System.nanoTime())
      seen = of(nodes())
      if (condition(seen)) return seen
      Thread.sleep(50)
    }
    throw AssertionError("Not on screen in time; showing: $seen")
  }

  private fun ImageComposeScene.awaitTexts(condition: (List<String>) -> Boolean) =
    await({ nodes -> nodes.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } } }, condition)

  private fun ImageComposeScene.awaitTags(condition: (List<String>) -> Boolean) =
    await({ nodes -> nodes.mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) } }, condition)
}
