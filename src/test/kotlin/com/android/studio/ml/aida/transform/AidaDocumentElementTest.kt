package com.android.studio.ml.aida.transform

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.action.transform.DocumentElementAction
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.diff.BotSimpleDiffRequest
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.guessProjectDir
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

class AidaDocumentElementTest {
  private val code = "class Greeter {\n    /** Says hi. */\n    fun greet(name: String) = println(\"hi \$name\")\n}\n"

  @Test
  fun `documenting the selected function shows a diff with the first-party model's comment in place of the old one`() {
    ModelServer().start().use { server ->
      System.setProperty(AidaEndpoint.URL_PROPERTY, server.baseUrl)
      System.setProperty("studiobot.flags.aiCodeBackend", "false")
      TestIde.withProject(mapOf("src/Greeter.kt" to code)) { project ->
        val settings = StudioBotAppSettings.getInstance()
        val onboarded = settings.isOnboardingCompleted.value
        Authenticator.current().logIn()
        settings.setIsOnboardingCompleted(true)
        settings.setContextSharingMode(ContextSharingMode.AlwaysShare)
        try {
          runBlocking { withTimeout(30_000) { while (ActiveModelProvider.getInstance().modelProvider.value !is AidaModelProvider) delay(20) } }
          val file = project.guessProjectDir()!!.findFileByRelativePath("src/Greeter.kt")!!
          lateinit var event: AnActionEvent
          SwingUtilities.invokeAndWait {
            FileEditorManager.getInstance(project).openFile(file, true)
            val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
            val start = code.indexOf("greet(")
            editor.selectionModel.setSelection(start, start + "greet".length)
            event = AnActionEvent.createFromDataContext("EditorPopup", null, DataContext { id ->
              when (id) {
                CommonDataKeys.PROJECT.name -> project
                CommonDataKeys.EDITOR.name -> editor
                CommonDataKeys.VIRTUAL_FILE.name -> file
                else -> null
              }
            })
          }
          val action = ActionManager.getInstance().getAction("StudioBot.DocumentElement") as DocumentElementAction
          SwingUtilities.invokeAndWait { action.actionPerformed(event) }
          val launcher = BotDiffLauncher.INSTANCE
          val session = runBlocking { withTimeout(30_000) { while (launcher.sessions.isEmpty()) delay(20) }; launcher.sessions.single() }
          val diff = session.session.currentEntry.diffRequestChain.requests.single() as BotSimpleDiffRequest
          assertEquals(
            "class Greeter {\n    /**\n" +
              "     * You asked: Write the KDoc comment of the selected code. Only output the comment itself.\n" +
              "     * Files: src/Greeter.kt\n     */\n    fun greet(name: String) = println(\"hi \$name\")\n}\n",
            diff.baseDiff.content2.text,
          )
          SwingUtilities.invokeAndWait { Disposer.dispose(session) }
        } finally {
          Authenticator.current().logOut()
          settings.setIsOnboardingCompleted(onboarded)
          System.clearProperty("studiobot.flags.aiCodeBackend")
        }
      }
    }
  }
}
