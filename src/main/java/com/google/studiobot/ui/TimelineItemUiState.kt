/*
 * Models each row of the conversation timeline as an immutable sealed type identified by a string
 * key. Several classes add getters that only return another property under a second name (text for
 * query, title for className, range for textRange), so both names always give the same value.
 */
package com.google.studiobot.ui

import androidx.compose.ui.text.TextRange
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.ui.querybox.QueryReference

/** One row of the timeline. */
sealed interface TimelineItemUiState {
  /**
   * Key is the only member every row shares; all other data is read after matching the subtype.
   */
  val key: String

  data class UserQuery(
    override val key: String,
    val query: String,
    val blobs: List<Blob> = emptyList(),
    val references: List<ReferenceMetadata> = emptyList(),
    val markdownArtifactComments: List<CommentsUiState> = emptyList(),
    val isNewest: Boolean = false,
    val markdown: MarkdownUiState? = null,
  ) : TimelineItemUiState {
    /**
     * text, comments and isEditable read query, markdownArtifactComments and isNewest directly, so
     * a copy that changes one of those changes what these report.
     */
    val text: String
      get() = query

    val comments: List<CommentsUiState>
      get() = markdownArtifactComments

    /** Only the newest query of a conversation that is not running can be edited and resubmitted. */
    fun isEditable(): Boolean = isNewest
  }

  data class ModelResponse(
    override val key: String,
    val markdown: MarkdownUiState?,
    val thought: ThoughtUiState? = null,
  ) : TimelineItemUiState {
    /**
     * isGenerating and testTagIndex are views of isExpanded and itemIndex, so collapsing a thought
     * also makes it report that it is no longer generating.
     */
    data class ThoughtUiState(val markdown: MarkdownUiState, val isExpanded: Boolean, val itemIndex: Int) {
      /** A thought is still being generated while it is shown expanded. */
      val isGenerating: Boolean
        get() = isExpanded

      val testTagIndex: Int
        get() = itemIndex
    }
  }

  data class ModelFooter(override val key: String, val text: String, val isGenerating: Boolean) : TimelineItemUiState

  /**
   * Args may map a name to null, and payload is a star-projected ToolCallPayload, so its type
   * argument is unknown at this point.
   */
  data class ToolCall(
    override val key: String,
    val trajectoryId: String,
    val stepId: String,
    val toolName: String,
    val args: Map<String, String?>,
    val status: StepStatus,
    val payload: com.google.studiobot.agentsdk.tools.ToolCallPayload<*>?,
    val response: Response,
    val userRequestUiState: UserRequestUiState? = null,
    val permissionDescription: String? = null,
  ) : TimelineItemUiState {
    /**
     * userRequest and checkingPermissionName return userRequestUiState and permissionDescription
     * unchanged, null when there is none.
     */
    val userRequest: UserRequestUiState?
      get() = userRequestUiState

    val checkingPermissionName: String?
      get() = permissionDescription
  }

  data class UserLog(override val key: String, val markdown: MarkdownUiState, val severity: Severity) : TimelineItemUiState

  /**
   * Title reads className, so the stored class name is what shows as the title, with text as the
   * body.
   */
  data class Generic(override val key: String, val className: String, val text: String) : TimelineItemUiState {
    val title: String
      get() = className

    val contentText: String
      get() = text
  }

  data class MappedFromShell(override val key: String, val summaryText: String, val markdown: MarkdownUiState) : TimelineItemUiState {
    val title: String
      get() = summaryText
  }

  /** A reference chip of a user query at [textRange]. */
  data class ReferenceMetadata(val textRange: TextRange, val query: QueryReference, val icon: com.android.studio.ml.bot.ui.compose.KnownIcon? = null) {
    /**
     * Reference returns the QueryReference held in query, not the query's text.
     */
    val range: TextRange
      get() = textRange

    val reference: QueryReference
      get() = query
  }

  /** Comments on a plan file sent with a query. */
  data class CommentsUiState(val fileName: String, val comments: List<String>) {
    val texts: List<String>
      get() = comments
  }
}
