/*
 * Tests two context providers against real project files. The first opens app/src/Main.kt and
 * expects the AGENTS.md files from that folder up to the root, followed by the Markdown files they
 * reference, and nothing at all under NeverShare. The second works on local history. A first call
 * sets a baseline, an edit then shows up as a diff summary, and a third call with no new edits
 * returns null.
 */
package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.google.aiplugin.agents.AgentContextProvider
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The chat's project context: AGENTS.md files and the files they name; what changed in the project lately. */
class ChatContextTest {
  @Test
  fun `AGENTS md files of the open file's folders and the md files they reference`() {
    val files =
      mapOf(
        "AGENTS.md" to "Root rules. See @docs/style.md and @missing.md and @build.gradle\n",
        "docs/style.md" to "Style\n",
        "build.gradle" to "\n",
        "app/AGENTS.md" to "App rules\n",
        "app/src/Main.kt" to "fun main() {}\n",
      )
    TestIde.withProject(files) { project ->
      StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.AlwaysShare)
      FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByPath("${project.basePath}/app/src/Main.kt")!!, true)
      val provider = ChatContextProvider.getProviders().filterIsInstance<AgentsMdContextProvider>().single()
      val attached = runBlocking { provider.getContext(project) }.map { (it as Attachment.TextFile).projectRelativePath }
      // Order: the nearest folder's AGENTS.md first, then the root one, then the files it
      // references.
      assertEquals(listOf("app/AGENTS.md", "AGENTS.md", "docs/style.md"), attached)

      StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.NeverShare)
      assertTrue(runBlocking { provider.getContext(project) }.isEmpty())
    }
  }

  @Test
  fun `the agent is told what the user edited since its last turn`() {
    TestIde.withProject(mapOf("src/A.kt" to "val a = 1\n")) { project ->
      val provider = AgentContextProvider.EP_NAME.extensionList.filterIsInstance<LocalHistoryContextProvider>().single()
      // The first call only sets the baseline; its result is ignored.
      runBlocking { provider.getContext(project) }
      val file = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/src/A.kt")!!
      com.intellij.openapi.application.ApplicationManager.getApplication().runWriteAction {
        // Replacing the one line with two changed lines counts as +2 -1: both new lines are added
        // and the old line removed.
        file.setBinaryContent("val a = 2\nval b = 3\n".toByteArray())
      }
      val summary = runBlocking { provider.getContext(project) }!!
      assertTrue(summary.contains("The user edited src/A.kt (+2 -1 lines)") && summary.contains("+ val b = 3"), summary)
      // Edits already reported are not reported again, so with no new edits the result is null.
      assertNull(runBlocking { provider.getContext(project) })
    }
  }
}
