package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.tools.idea.studiobot.MimeType
import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComments
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Something sent along with a query: an image, plan comments, a file or a piece of code. */
sealed interface Attachment {
  val id: String

  data class InMemoryImage(
    override val id: String,
    override val path: Path?,
    override val mimeType: MimeType,
    override val painter: MutableStateFlow<LoadablePainter>,
  ) : ImageAttachment

  /** An image file the user attached, loaded in the background. */
  data class Image(override val path: Path, override val painter: StateFlow<LoadablePainter>) : ImageAttachment {
    override val id: String = path.toString()
    override val mimeType: MimeType = MimeType("image/" + path.fileName.toString().substringAfterLast('.').lowercase().replace("jpg", "jpeg"))
  }

  /** A rule the user wrote for the assistant (prompt library rules), sent with each query. */
  data class Rule(override val id: String, val text: String) : Attachment

  /** An IDE terminal in the context drawer, by its name. */
  data class Terminal(override val id: String, val isActive: Boolean) : ContextDrawerAttachment

  /** Lines [startLine]..[endLine] of a file, as the user selected them. */
  data class CodeSelection(
    val filePath: String,
    val projectRelativePath: String?,
    val moduleName: String?,
    val fileIcon: KeyedIcon?,
    val code: String,
    val startLine: Int,
    val endLine: Int,
  ) : ContextDrawerAttachment {
    val selection: String get() = code
    override val id: String get() = "$filePath:$startLine-$endLine"
  }

  /** Context that a backend keeps for the user (a repository, a document), by its id. */
  data class RemoteContextAttachment(override val id: String, val displayName: String) : ContextDrawerAttachment

  /** A file or folder attached by path; with [elideFiles] only its name goes into the prompt. */
  data class TextFile(
    val path: Path,
    val isDirectory: Boolean,
    val projectRelativePath: String,
    val exists: Boolean = true,
    val elideFiles: Boolean = false,
  ) : Attachment {
    override val id: String get() = "file:$path"
  }

  /** The user's comments on the plan at [planPath]. */
  data class PlanComments(val planPath: String, val comments: MarkdownArtifactComments) : Attachment {
    val path: String get() = planPath
    override val id: String get() = "plan-comments:$planPath"
  }
}
