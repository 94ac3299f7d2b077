package com.google.studiobot.agentsdk

import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The tracker of files the agent touched notices changes on disk and keeps the user's unsaved edits. */
class AgentDocumentTrackerTest {
  @Test
  fun trackerRefreshesChangedFilesAndKeepsUnsavedEdits() {
    TestIde.withProject(mapOf("a.txt" to "one\n", "b.txt" to "two\n")) { project ->
      val dir = java.nio.file.Path.of(project.basePath!!)
      val a = dir.resolve("a.txt").toString()
      val b = dir.resolve("b.txt").toString()
      val tracker = AgentDocumentTrackerImpl()
      tracker.setChecksum(a, AgentDocumentTracker.calculateChecksum("one\n"))
      tracker.setChecksum(b, AgentDocumentTracker.calculateChecksum("two\n"))
      tracker.setChecksum("/libs/x.jar!/A.class", 1L)
      assertEquals(setOf(AgentDocumentTracker.normalizePath(a), AgentDocumentTracker.normalizePath(b)), tracker.getAndResetDirtyChecksums().keys)

      // The user edits b.txt in the editor without saving; a shell command rewrites both files and deletes nothing.
      val documents = FileDocumentManager.getInstance()
      val bDocument = documents.getDocument(LocalFileSystem.getInstance().findFileByPath(b)!!)!!
      bDocument.setText("two, edited\n")
      Files.writeString(dir.resolve("a.txt"), "one, changed by the agent\n")
      Files.writeString(dir.resolve("b.txt"), "two, changed by the agent\n")
      runBlocking { tracker.refreshAll(project) }

      assertEquals(AgentDocumentTracker.calculateChecksum("one, changed by the agent\n"), tracker.getChecksum(a))
      assertEquals(AgentDocumentTracker.calculateChecksum("two, edited\n"), tracker.getChecksum(b))
      assertEquals("two, edited\n", bDocument.text)

      // A file gone from disk is reported as removed (-1).
      Files.delete(dir.resolve("a.txt"))
      tracker.getAndResetDirtyChecksums()
      runBlocking { tracker.refreshAll(project) }
      assertEquals(-1L, tracker.getAndResetDirtyChecksums()[AgentDocumentTracker.normalizePath(a)])
    }
  }
}
