package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.studio.ml.Authenticator
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The chat tool window's screen once signed in: the empty timeline, a suggested query, the Thinker while waiting, the answer. */
class ChatToolWindowScreenTest {
  @Test
  fun `the empty chat shows suggested queries and tips, and a suggested query is answered with the Thinker shown while waiting`() {
    TestIde.application()
    ModelServer().start().use { server ->
      val previousUrl = System.getProperty(AiCodeEndpoint.URL_PROPERTY)
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      try {
        TestIde.restart()
        Authenticator.current().logIn()
        TestIde.withProject { project ->
          val scene = ImageComposeScene(900, 1600) { ComposeChatToolWindowController.getInstance(project).Content() }
          try {
            val empty = scene.awaitTexts { "Prompts to try" in it && "Tips" in it }
            assertTrue(empty.any { it.startsWith("Type `/`") || it.startsWith("Type /") }, empty.toString())

            val generate = server.routeOf("POST", AiCodeEndpoint.GENERATE_PATH)!!
            val answering = CountDownLatch(1)
            val release = CountDownLatch(1)
            server.addRoute("POST", AiCodeEndpoint.GENERATE_PATH) { answering.countDown(); release.await(30, TimeUnit.SECONDS); generate(it) }
            scene.click(scene.node("Explain the open file"))
            assertTrue(answering.await(30, TimeUnit.SECONDS))
            scene.awaitTags { "chat.timeline.content.queryStatusBanner" in it && "chat.timeline.content.stopButton" in it }

            release.countDown()
            val answered = scene.awaitTexts { texts -> texts.any { "Explain the open file" in it && it.startsWith("You asked") } }
            assertTrue("Prompts to try" !in answered, answered.toString())
            scene.awaitTags { "chat.timeline.content.stopButton" !in it }
          } finally {
            scene.close()
          }
        }
      } finally {
        Authenticator.current().logOut()
        previousUrl?.let { System.setProperty(AiCodeEndpoint.URL_PROPERTY, it) } ?: System.clearProperty(AiCodeEndpoint.URL_PROPERTY)
      }
    }
  }

  private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }

  private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

  private fun ImageComposeScene.node(text: String): SemanticsNode =
    nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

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
