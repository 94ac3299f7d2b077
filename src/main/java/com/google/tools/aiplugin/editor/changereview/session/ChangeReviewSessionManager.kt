/*
 * Creates a review in one coroutine: gather the changes, create an empty file named after a fresh
 * session id, find it in the VFS, build the session and save its initial state, open the file,
 * then launch the agent. The steps run in that order.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent
import com.android.tools.idea.studiobot.FileChange
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Starts change reviews: each gets a `.changereview` file in the project's review storage, opened in an editor, and its agent. */
@Service(Service.Level.PROJECT)
class ChangeReviewSessionManager(private val project: Project, private val scope: CoroutineScope) {
  /** Starts a review of the changes [changes] gives (with the files' new contents). */
  fun createSession(entryPoint: ChangeReviewEvent.EntryPoint, changes: suspend () -> Pair<List<FileChange>, Map<Path, String>>) {
    scope.launch {
      // The changes supplier runs inside the coroutine, so createSession returns before it does.
      val (fileChanges, targetFileContents) = changes()
      val sessionId = UUID.randomUUID().toString()
      val path =
        withContext(Dispatchers.IO) {
          // createDirectories also succeeds when the directory already exists.
          val dir = Files.createDirectories(ProjectUtil.getProjectDataPath(project, "change_review"))
          // Files.writeString returns the path it wrote, which becomes path.
          Files.writeString(dir.resolve("$sessionId.changereview"), "")
        }
      // Refreshes the VFS so it sees the new file. If the file is still not found, the review
      // stops here and the empty file stays on disk.
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path) ?: return@launch
      val session = ChangeReviewSessionImpl(fileChanges, sessionId, file, project, scope, entryPoint, targetFileContents)
      // The initial state is saved before the file is opened and before the agent starts.
      session.saveInitialStateToFile()
      // The editor is opened on the EDT.
      withContext(Dispatchers.EDT) { FileEditorManager.getInstance(project).openFile(file, true) }
      session.launchAgent()
    }
  }

  companion object {
    /**
     * One manager per project.
     */
    fun getInstance(project: Project): ChangeReviewSessionManager = project.service()
  }
}
