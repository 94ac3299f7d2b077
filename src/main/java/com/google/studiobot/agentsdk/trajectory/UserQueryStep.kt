/*
 * Declares a user query step: its text, attached blobs and typed payloads. The payloads form a
 * sealed, serializable hierarchy whose SerialName values are the type names written to saved data,
 * so saved queries decode back to a Reference or a MarkdownArtifactComments. UserQueryStepImpl is
 * the saved form; its lists default to empty and its timestamp to the creation time.
 */
package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the user asked, with attached images and references. */
interface UserQueryStep : TextBaseStep {
  val blobs: List<Blob>
  val payloads: List<UserQueryPayload>

  /**
   * Renaming a subclass keeps saved data readable, but changing its SerialName does not.
   */
  @Serializable
  sealed interface UserQueryPayload {
    /** A reference the user put in the query (a file, a symbol...), at a range of the text. */
    @Serializable
    @SerialName("Reference")
    data class Reference(
      val path: String,
      val textRangeStart: Int,
      val textRangeEnd: Int,
      val shortName: String,
      val detailedName: String,
      val category: ReferenceCategory,
    ) : UserQueryPayload

    /** Comments the user left on a markdown artifact (an implementation plan...). */
    @Serializable
    @SerialName("MarkdownArtifactComments")
    data class MarkdownArtifactComments(
      val path: String,
      val name: String,
      val comments: List<MarkdownArtifactComment>,
    ) : UserQueryPayload {
      /**
       * Another name for `name`, returning the same value.
       */
      val fileName: String
        get() = name
    }

    // Saved by constant name, so renaming or removing a constant stops saved references of that
    // category from decoding.
    enum class ReferenceCategory {
      PREVIEW, CODE, FILES, FOLDERS, TOOLS, PROMPT_LIBRARY, REMOTE_CONTEXT, TERMINALS, SKILLS,
      SUGGESTIONS, CODE_SNIPPET, UNKNOWN,
    }
  }

}

@Serializable
data class MarkdownArtifactComment(
  val comment: String,
  val selectedText: String,
  val selectionStartIndex: Int,
  val selectionEndIndex: Int,
) {
  /**
   * Both range getters return the selection indices unchanged, so the two pairs always agree.
   */
  val markdownLineRangeStart: Int
    get() = selectionStartIndex

  val markdownLineRangeEnd: Int
    get() = selectionEndIndex
}

/**
 * "UserQueryStep" is the type name written for this step in saved trajectories.
 */
@Serializable
@SerialName("UserQueryStep")
data class UserQueryStepImpl(
  override val id: String,
  override val text: String,
  override val blobs: List<@Serializable(with = BlobSerializer::class) Blob> = emptyList(),
  override val payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  override val timestamp: Long = System.currentTimeMillis(),
) : UserQueryStep, PersistableStep {
  /**
   * A getter, not a constructor property, so the type is not written when the step is saved.
   */
  override val type: StepType
    get() = StepType.USER_QUERY
}
