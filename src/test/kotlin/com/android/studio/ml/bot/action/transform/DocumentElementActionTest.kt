/*
 * Runs the document-element editor action with code sharing turned off and checks the request it
 * stages for the chat. Setup logs in, completes onboarding, sets NeverShare and waits until
 * StudioBot reports itself available. It then builds an editor popup event with only the name
 * greet selected and checks the action's text. The first stageQueryRequests value is collected
 * before the action fires on the EDT, and its text is compared with the expected prompt. The
 * finally block logs out and puts back the earlier onboarding flag.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.guessProjectDir
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde
import testsupport.editorPopupEvent

class DocumentElementActionTest {
  /**
   * The expected staged code block holds only the fun line, so this existing KDoc must not be sent
   * along.
   */
  private val code = "class Greeter {\n    /** Says hi. */\n    fun greet(name: String) = println(\"hi \$name\")\n}\n"

  @Test
  fun `without code sharing, documenting the selected function stages its prompt and code in the chat`() {
    TestIde.withProject(mapOf("src/Greeter.kt" to code)) { project ->
      val onboarded = StudioBotAppSettings.getInstance().isOnboardingCompleted.value
      Authenticator.current().logIn()
      StudioBotAppSettings.getInstance().setIsOnboardingCompleted(true)
      StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.NeverShare)
      try {
        runBlocking { withTimeout(30_000) { while (!StudioBot.getInstance().isAvailable()) delay(20) } }
        val file = project.guessProjectDir()!!.findFileByRelativePath("src/Greeter.kt")!!
        val event = editorPopupEvent(project, file) { editor ->
          val start = code.indexOf("greet(")
          editor.selectionModel.setSelection(start, start + "greet".length)
        }
        val action = ActionManager.getInstance().getAction("StudioBot.DocumentElement") as DocumentElementAction
        assertEquals("Document Function greet", action.getText(event))

        val staged = runBlocking {
          // UNDISPATCHED starts the collector at once, so it is already waiting when
          // actionPerformed runs and cannot miss the staged request.
          val request = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(30_000) { BotToolWindowService.getInstance(project).stageQueryRequests.first() } }
          SwingUtilities.invokeAndWait { action.actionPerformed(event) }
          request.await()
        }
        assertEquals(
          "Edit documentation for the function named \"greet\", only output the KDoc comment itself.\n" +
            "```\nfun greet(name: String) = println(\"hi \$name\")\n```",
          staged.text,
        )
      } finally {
        Authenticator.current().logOut()
        StudioBotAppSettings.getInstance().setIsOnboardingCompleted(onboarded)
      }
    }
  }
}
