/*
 * Checks the cleanup that the change-review startup activity performs on the project's
 * change_review data folder. The test builds two review files, three conversation folders and an
 * unrelated file, and opens one review in an editor. It then runs the activity taken from the
 * postStartupActivity extensions and compares the folder's listing.
 */
package com.google.tools.aiplugin.editor.changereview

import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewStartupActivity
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde
import java.nio.file.Files

/** Stale change reviews are cleaned when the project starts: those not open, and orphaned conversation folders. */
class ChangeReviewStartupTest {
  @Test
  fun `review files not open and their conversations are deleted at startup`() {
    TestIde.withProject { project ->
      val dir = ProjectUtil.getProjectDataPath(project, "change_review")
      for (name in listOf("open.changereview", "stale.changereview")) Files.createDirectories(dir).resolve(name).let { Files.writeString(it, "{}") }
      for (name in listOf("open.changereview.conversations", "stale.changereview.conversations", "orphan.changereview.conversations")) {
        Files.createDirectories(dir.resolve(name).resolve("analysis"))
      }
      Files.writeString(dir.resolve("notes.txt"), "kept")
      // Being open in an editor is all that sets this review apart from the stale one.
      // refreshAndFindFileByNioFile makes the just-written file visible to the virtual file
      // system.
      FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve("open.changereview"))!!, false)

      // single() fails unless exactly one ChangeReviewStartupActivity is registered.
      val activity =
        ExtensionPointName.create<ProjectActivity>("com.intellij.postStartupActivity").extensionList.filterIsInstance<ChangeReviewStartupActivity>().single()
      runBlocking { activity.execute(project) }

      // Sorted so that listing order does not matter. The stale review, its conversations and the
      // orphan folder are gone, while notes.txt stays.
      assertEquals(listOf("notes.txt", "open.changereview", "open.changereview.conversations"), Files.list(dir).use { s -> s.map { it.fileName.toString() }.sorted().toList() })
    }
  }
}
