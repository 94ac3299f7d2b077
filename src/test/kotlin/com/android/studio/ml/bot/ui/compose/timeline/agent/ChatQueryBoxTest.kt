/*
 * Drives the chat query box through its text field state, completion popup and history popup, and
 * through ComposeChatTimelineController's image attachments and submission against a local
 * ModelServer. The answers are checked to show that a file chip and a terminal chip reached the
 * model. Box edits go through onEdt, which runs them on the event thread and then sends snapshot
 * apply notifications so that state observers react. until polls the same way for up to 30 s. The
 * first test sets the multiSessionChat property and clears it in finally. The second saves the
 * context sharing mode and restores it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxHistoryPopupController
import com.android.studio.ml.TerminalService
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.TerminalReference
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer

/** The V1 query box: an @-completion becomes a chip that goes with the query; chips, history and images. */
class ChatQueryBoxTest {
  /**
   * invokeAndWait blocks until the block has run. The apply notifications that follow pass its
   * global-snapshot writes to observers, such as the completion logic, before the test reads the
   * state.
   */
  private fun onEdt(block: () -> Unit) {
    ApplicationManager.getApplication().invokeAndWait(block)
    Snapshot.sendApplyNotifications()
  }

  /**
   * Sends apply notifications on each pass, so that changes made off the event thread also reach
   * observers before the condition is checked again.
   */
  private suspend fun until(condition: () -> Boolean) =
    withTimeout(30_000) {
      while (!condition()) {
        Snapshot.sendApplyNotifications()
        delay(20)
      }
    }

  @Test
  fun `an @-completion becomes a chip sent with the query, a partly deleted chip goes whole, and history and images come back`() {
    // Queries are kept in the box's history when chats are not kept as separate sessions.
    System.setProperty("studiobot.flags.multiSessionChat", "false")
    try { ModelServer().start().use { server ->
      withServerModels(server, mapOf("src/Shapes.kt" to "class Circle\n")) { project ->
        val chat = project.service<ComposeChatTimelineController>()
        val queryBox = chat.queryBoxController
        val state = queryBox.queryBoxState
        // Typing '@' starts a completion; the letters after it narrow it.
        onEdt { state.textFieldState.edit { replace(0, length, "Explain @"); selection = TextRange(length) } }
        until { state.completionStartIndex == "Explain @".length }
        onEdt { state.textFieldState.edit { append("Shap") } }
        // Waits until the popup, narrowed by "Shap", lists Shapes.kt.
        until { queryBox.completionPopupController.contents.value?.items?.any { (it.reference as? FileReference)?.shortName == "Shapes.kt" } == true }
        // Moves the selection down one row at a time until Shapes.kt is the selected completion.
        while ((queryBox.completionPopupController.selectedCompletion?.reference as? FileReference)?.shortName != "Shapes.kt") {
          queryBox.completionPopupController.onSelectionMovedDown()
        }
        onEdt {
          // onCompletionAccepted takes a text layout; this one is measured with density 1,
          // left-to-right and the default font resolver.
          val layout = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr).measure(state.textFieldState.text.toString())
          queryBox.onCompletionAccepted(layout)
        }
        val chip = state.inlineReferences.single()
        val text = state.textFieldState.text.toString()
        // The chip's range is trimmed of non-breaking spaces before the comparison, so padding
        // around "@Shapes.kt" inside the range is accepted.
        assertTrue(text.startsWith("Explain ") && text.substring(chip.range.start, chip.range.end).trim('\u00A0') == "@Shapes.kt", text)
        // Accepting the completion ends it.
        assertEquals(null, state.completionStartIndex)

        // Deleting one character of the chip removes the whole chip.
        onEdt { state.textFieldState.edit { replace(chip.range.end - 2, chip.range.end - 1, "") } }
        until { state.inlineReferences.isEmpty() && "Shapes" !in state.textFieldState.text.toString() }

        // The chip goes with the query: the model is given the file.
        onEdt {
          // Resets the text and puts the caret at 8, right after "Explain ".
          queryBox.setQuery("Explain ")
          queryBox.setSelection(TextRange(8))
        }
        until { state.textFieldState.text.toString() == "Explain " && state.inlineReferences.isEmpty() }
        // The chip is added at the caret and the typed text follows it.
        onEdt { queryBox.addReference(FileReference("${project.basePath}/src/Shapes.kt", "Shapes.kt")) }
        onEdt { state.textFieldState.edit { append("briefly") } }
        until { state.inlineReferences.size == 1 && state.textFieldState.text.endsWith("briefly") }
        // A 4x4 RGB PNG written to a temporary file is enough to count as an image attachment.
        val image = File.createTempFile("screenshot", ".png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        chat.attachImage(image.toPath())
        assertEquals(1, chat.queryImages.value.size)
        val sent = state.textFieldState.text.toString()
        // Sent on the event thread, as the box sends it (its references are edited there).
        var sending: kotlinx.coroutines.Job? = null
        // submitQueryBox returns a Job. It is stored in a var because onEdt's block returns Unit,
        // and it is joined off the event thread.
        onEdt { sending = chat.submitQueryBox() }
        sending!!.join()
        // Two messages: the question and an answer that carries markdown.
        val messages = chat.awaitMessages { it.size == 2 && it.last().chunks.any { c -> c is ComposeChunk.UnifiedMarkdown } }
        // Waits for receiving to stop, so that the markdown read below is complete.
        until { !chat.conversationCollector.isBusyReceiving.value } // the answer shown in whole
        val question = messages.first() as ComposeMessage.UserQuestion
        assertEquals(1, question.imageAttachments.size)
        val answer = messages.last().chunks.filterIsInstance<ComposeChunk.UnifiedMarkdown>().first().rawMarkdown
        assertTrue("Shapes.kt" in answer, answer)
        // Sending clears both the box text and the attached images.
        assertEquals("", state.textFieldState.text.toString())
        assertTrue(chat.queryImages.value.isEmpty())

        // The query comes back from the history, with its chip.
        until { state.queryHistory.any { it.query == sent } }
        // Cast to the concrete controller to reach show, isShowing, selectedIndex and onSelect.
        val history = queryBox.historyPopupController as QueryBoxHistoryPopupController
        onEdt { history.show() }
        assertTrue(history.isShowing)
        // Selecting the entry restores both the text and its chip.
        onEdt { history.onSelect(history.selectedIndex) }
        assertEquals(sent, state.textFieldState.text.toString())
        assertEquals("Shapes.kt", state.inlineReferences.single().referencedItem.shortName)
      }
    } } finally {
      System.clearProperty("studiobot.flags.multiSessionChat")
    }
  }

  @Test
  fun `a terminal chip sends the terminal's output as context`() {
    ModelServer().start().use { server ->
      withServerModels(server) { project ->
        val settings = StudioBotAppSettings.getInstance()
        // Saved so that it can be restored after the test.
        val mode = settings.contextSharingMode.value
        settings.setContextSharingMode(ContextSharingMode.AlwaysShare)
        // Opens a terminal named "build" with a failed build as its output.
        TerminalService.getInstance(project).open("build", "BUILD FAILED in 3s\n")
        val chat = project.service<ComposeChatTimelineController>()
        val state = chat.queryBoxController.queryBoxState
        onEdt { chat.queryBoxController.addReference(TerminalReference("build", true)) }
        onEdt { state.textFieldState.edit { append("why did it fail") } }
        until { state.inlineReferences.size == 1 && state.textFieldState.text.endsWith("why did it fail") }
        // Sent on the event thread, as the box sends it (its references are edited there).
        var sending: kotlinx.coroutines.Job? = null
        onEdt { sending = chat.submitQueryBox() }
        sending!!.join()
        val messages = chat.awaitMessages { it.size == 2 && it.last().chunks.any { c -> c is ComposeChunk.UnifiedMarkdown } }
        until { !chat.conversationCollector.isBusyReceiving.value } // the answer shown in whole
        val answer = messages.last().chunks.filterIsInstance<ComposeChunk.UnifiedMarkdown>().first().rawMarkdown
        // The answer has to contain the terminal context's header, which shows the output was sent
        // with the query.
        assertTrue("Context: Terminal \"build\" output:" in answer, answer)
        settings.setContextSharingMode(mode)
      }
    }
  }
}
