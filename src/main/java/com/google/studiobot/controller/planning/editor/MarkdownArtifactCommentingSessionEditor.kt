package com.google.studiobot.controller.planning.editor

import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComment
import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComments
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Opens Markdown artifacts (such as the implementation plan) for the user to comment on and edit. */
class MarkdownArtifactCommentingSessionEditor {
  private val sessions = ConcurrentHashMap<VirtualFile, MarkdownArtifactCommentingSession>()

  /** Starts a commenting session on [file]; the editor of [file] shows it. */
  fun registerArtifactFile(project: Project, file: VirtualFile, artifactType: Artifact?): MarkdownArtifactCommentingSession {
    val session = MarkdownArtifactCommentingSession(project, file, artifactType)
    sessions[file] = session
    Disposer.register(session) { sessions.remove(file, session) }
    return session
  }

  /** The latest session registered on [file], for its editor. */
  fun getSession(file: VirtualFile): MarkdownArtifactCommentingSession? = sessions[file]

  /**
   * The state of one artifact under review: its text, the user's pending comments and whether the
   * user may comment and submit now.
   */
  class MarkdownArtifactCommentingSession(
    val project: Project,
    val file: VirtualFile,
    val artifactType: Artifact?,
  ) : Disposable {
    val commentingEnabled = MutableStateFlow(false)
    val canSubmitComments = MutableStateFlow(false)

    private val _pendingComments = MutableStateFlow(MarkdownArtifactComments(emptyList()))
    val pendingComments: StateFlow<MarkdownArtifactComments> = _pendingComments

    private val _fileContents = MutableStateFlow("")
    val fileContents: StateFlow<String> = _fileContents

    private val editedContent =
      MutableSharedFlow<String>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Shows [content] as the artifact's text, e.g. after the file was read. */
    fun setFileContents(content: String) {
      _fileContents.value = content
    }

    /** The texts the user saved by editing the artifact. */
    fun getEditedFileContent(): Flow<String> = editedContent.asSharedFlow()

    /** The user changed the artifact's text to [content]. */
    fun editFileContent(content: String) {
      _fileContents.value = content
      editedContent.tryEmit(content)
    }

    /** The user commented [comment] on [range] of the artifact's text; ignored while commenting is off. */
    fun addComment(comment: String, range: IntRange) {
      if (!commentingEnabled.value) return
      val text = _fileContents.value
      val commented = text.substring(range.first.coerceIn(0, text.length), (range.last + 1).coerceIn(0, text.length))
      val existing = _pendingComments.value.comments
      _pendingComments.value = MarkdownArtifactComments(existing + MarkdownArtifactComment(comment, commented, range))
    }

    fun clearPendingComments() {
      _pendingComments.value = MarkdownArtifactComments(emptyList())
    }

    override fun dispose() {
      commentingEnabled.value = false
      canSubmitComments.value = false
    }
  }

  companion object {
    fun getInstance(): MarkdownArtifactCommentingSessionEditor =
      ApplicationManager.getApplication().getService(MarkdownArtifactCommentingSessionEditor::class.java)
  }
}
