/*
 * Checks the editor's chat action with code sharing off and a .aiexclude that names Secret.kt. The
 * exclusion check must accept an event for Main.kt and refuse one for Secret.kt. Running the
 * explain-code action on Main.kt's selected line must stage a query in the chat tool window and
 * not send anything. The staged text is caught by a collector started before the action runs. The
 * stored "don't ask again" property is removed at the end.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.guessProjectDir
import javax.swing.SwingUtilities
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde
import testsupport.editorPopupEvent
import testsupport.selectLine

/**
 * Checks the editor popup action path when code sharing is off.
 */
class EditorChatActionTest {
  @Test
  fun `without code sharing the selection is staged in the chat, and excluded files are not offered`() {
    val files =
      mapOf(
        "src/Main.kt" to "fun main() {\n    println(\"hi\")\n}\n",
        "src/Secret.kt" to "val key = 1\n",
        ".aiexclude" to "Secret.kt\n",
      )
    TestIde.withProject(files) { project ->
      StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.NeverShare)
      // The user said once not to ask again before sending code.
      PropertiesComponent.getInstance().setValue("StudioBot.ShareCode", true, false)
      val dir = project.guessProjectDir()!!
      // Builds a popup event for the file with one line selected. The expected staged text shows
      // that index 1 selects the println line.
      fun event(path: String): AnActionEvent = editorPopupEvent(project, dir.findFileByRelativePath(path)!!) { it.selectLine(1) }

      assertTrue(GeminiEditorActionGroup.isActionAllowedByAiExclude(event("src/Main.kt")))
      // Secret.kt is named in .aiexclude, so actions on it are refused.
      assertFalse(GeminiEditorActionGroup.isActionAllowedByAiExclude(event("src/Secret.kt")))

      val action = ActionManager.getInstance().getAction("StudioBot.ExplainCode")!!
      val staged = runBlocking {
        assertFalse(com.android.tools.idea.studiobot.StudioBot.getInstance().isContextAllowed(project))
        // UNDISPATCHED starts collecting at once, on this thread, before the action is performed.
        // The staged request is therefore already being awaited when it is emitted.
        val request = async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { withTimeout(30_000) { BotToolWindowService.getInstance(project).stageQueryRequests.first() } }
        val e = event("src/Main.kt")
        // The action runs on the Swing thread, and the await below blocks until the first staged
        // request arrives, for up to 30000 ms.
        SwingUtilities.invokeAndWait { action.actionPerformed(e) }
        request.await()
      }
      // The staged text is the explain prompt and then a kotlin fence holding the selected line,
      // with its indentation kept.
      assertEquals("Explain the following code:\n```kotlin\n    println(\"hi\")\n```", staged.text)
      // Clears the stored answer so later tests start with the question still to be asked.
      PropertiesComponent.getInstance().unsetValue("StudioBot.ShareCode")
    }
  }
}
