/*
 * Checks the signed-in chat tool window rendered in an offscreen Compose scene: the empty timeline
 * with suggested prompts and tips, the status banner and stop button while an answer is pending,
 * and the query history popup. `withChatScreen` points the code-assist endpoint at a local model
 * server, restarts the test IDE, signs in, and shows the project's tool window content. It undoes
 * the sign-in and the property change afterwards. The scene is driven by clicks and by synthetic
 * key events that go through the desktop AWT-to-Compose conversion. A further test checks that the
 * saved query history keeps its oldest-first order across a restart.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.nativeKeyCode
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import testsupport.await
import testsupport.awaitTags
import testsupport.awaitTexts
import testsupport.click
import testsupport.nodes
import testsupport.node

/** The chat tool window's screen once signed in: the empty timeline, the Thinker while an answer comes, the query history popup. */
class ChatToolWindowScreenTest {
  /** Signs in to the code-assist provider at [server] and runs [block] with the project's chat tool window on a scene. */
  private fun withChatScreen(server: ModelServer, block: (Project, ImageComposeScene) -> Unit) {
    TestIde.application()
    // The earlier value is kept so `finally` can restore it, or clear the property if none was
    // set.
    val previousUrl = System.getProperty(AiCodeEndpoint.URL_PROPERTY)
    System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
    try {
      // The restart comes after the property is set, so the restarted IDE uses the local server's
      // URL.
      TestIde.restart()
      Authenticator.current().logIn()
      // The scene is 900 by 1600 pixels and is closed even if `block` throws.
      TestIde.withProject { project ->
        val scene = ImageComposeScene(900, 1600) { ComposeChatToolWindowController.getInstance(project).Content() }
        try {
          block(project, scene)
        } finally {
          scene.close()
        }
      }
    } finally {
      Authenticator.current().logOut()
      // `?:` runs only when the earlier value was null, so a property that was unset before is
      // cleared rather than left pointing at the server.
      previousUrl?.let { System.setProperty(AiCodeEndpoint.URL_PROPERTY, it) } ?: System.clearProperty(AiCodeEndpoint.URL_PROPERTY)
    }
  }

  @Test
  fun `the empty chat shows suggested queries and tips, and a suggested query is answered with the Thinker shown while waiting`() {
    ModelServer().start().use { server ->
      withChatScreen(server) { _, scene ->
        val empty = scene.awaitTexts { "Prompts to try" in it && "Tips" in it }
        // Either form of the slash-command tip is accepted.
        assertTrue(empty.any { it.startsWith("Type `/`") || it.startsWith("Type /") }, empty.toString())

        // The server's original handler is kept so the replacement route can still produce the
        // real answer.
        val generate = server.routeOf("POST", AiCodeEndpoint.GENERATE_PATH)!!
        val answering = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The replacement route signals that a request arrived, then holds the answer for up to 30
        // seconds until `release` opens, which leaves time to check the in-progress UI.
        server.addRoute("POST", AiCodeEndpoint.GENERATE_PATH) { answering.countDown(); release.await(30, TimeUnit.SECONDS); generate(it) }
        scene.click(scene.node("Explain the open file"))
        assertTrue(answering.await(30, TimeUnit.SECONDS))
        // While the answer is held, the status banner and the stop button must be shown.
        scene.awaitTags { "chat.timeline.content.queryStatusBanner" in it && "chat.timeline.content.stopButton" in it }

        release.countDown()
        // Once the answer is released, the query shows as "You asked …", the suggested prompts are
        // gone, and the stop button disappears.
        val answered = scene.awaitTexts { texts -> texts.any { "Explain the open file" in it && it.startsWith("You asked") } }
        assertTrue("Prompts to try" !in answered, answered.toString())
        scene.awaitTags { "chat.timeline.content.stopButton" !in it }
      }
    }
  }

  @Test
  fun `Up in the empty query box lists the queries sent before, and Enter puts the chosen one in the box`() {
    ModelServer().start().use { server ->
      withChatScreen(server) { _, scene ->
        val settings = StudioBotAppSettings.getInstance()
        settings.saveQueryInHistory("How do I read a file?", emptyList())
        Thread.sleep(5) // the history is ordered by the time each query was sent, in milliseconds
        settings.saveQueryInHistory("What is a coroutine?", emptyList())
        scene.awaitTexts { "Prompts to try" in it }
        // Clicking the query box focuses it so the key presses below reach it.
        scene.click(scene.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "chat.timeline.content.queryBox" })
        scene.key(Key.DirectionUp)
        val listed = scene.awaitTags { "chat.timeline.content.queryHistoryPopup.root" in it }
        // An entry tagged `.1` means at least two history entries are listed.
        assertTrue("chat.timeline.content.queryHistoryPopup.entry.1.root" in listed, listed.toString())
        scene.awaitTexts { "How do I read a file?" in it && "What is a coroutine?" in it }

        // The newest is selected first; Up selects the one before it.
        scene.key(Key.DirectionUp)
        // Only nodes marked selected are collected, and their test tags are matched; after the
        // second Up the selected entry is `.0`, the older query, which is the one Enter puts in
        // the box below.
        scene.await({ nodes -> nodes.filter { it.config.getOrNull(SemanticsProperties.Selected) == true }.mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) } }) {
          "chat.timeline.content.queryHistoryPopup.entry.0.root" in it
        }
        scene.key(Key.Enter)
        // Enter closes the popup and places the chosen query in the box.
        scene.awaitTags { "chat.timeline.content.queryHistoryPopup.root" !in it }
        val box = scene.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "chat.timeline.content.queryBox" }
        assertEquals("How do I read a file?", box.config.getOrNull(SemanticsProperties.EditableText)?.text)
      }
    }
  }

  @Test
  fun `the query history reads back oldest first after a restart`() {
    TestIde.application()
    val settings = StudioBotAppSettings.getInstance()
    // Clearing first makes the restored list hold only the two queries saved here.
    settings.clearQueryHistory()
    settings.saveQueryInHistory("How do I read a file?", emptyList())
    Thread.sleep(5) // the history is ordered by the time each query was sent, in milliseconds
    settings.saveQueryInHistory("What is a coroutine?", emptyList())
    TestIde.restart()
    // After the restart, the history must read back oldest first.
    assertEquals(listOf("How do I read a file?", "What is a coroutine?"), StudioBotAppSettings.getInstance().queryHistory.value.map { it.text })
  }

  /** Presses and releases [key] (the AWT key event made into Compose's the way the desktop window does). */
  private fun ImageComposeScene.key(key: Key) {
    // The desktop conversion from an AWT key event to a Compose key event is called by reflection
    // on its top-level function class.
    val toComposeEvent = Class.forName("androidx.compose.ui.input.key.KeyEvent_desktopKt").getMethod("toComposeEvent", java.awt.event.KeyEvent::class.java)
    for (id in listOf(java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.KEY_RELEASED)) {
      // A throwaway Canvas is the event's source; the event has no modifiers, the key's native
      // code, and CHAR_UNDEFINED as its character.
      val awt = java.awt.event.KeyEvent(java.awt.Canvas(), id, System.currentTimeMillis(), 0, key.nativeKeyCode, java.awt.event.KeyEvent.CHAR_UNDEFINED)
      sendKeyEvent(KeyEvent(toComposeEvent.invoke(null, awt)!!))
    }
    // A frame is rendered after the events so their effects show up in the semantics nodes the
    // awaits read.
    render(System.nanoTime())
  }
}
