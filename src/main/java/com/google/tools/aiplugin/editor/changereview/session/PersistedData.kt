/*
 * Converts a review's file contents to and from JSON. toJson flattens each FileChange to strings
 * in private Stored types. fromJson decodes those types, then rebuilds each FileChange from its
 * path and its before and after text. Decoding errors give null instead of an exception.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** What a `.changereview` file holds: the reviewed changes (old and new text) and the review's state. */
data class PersistedData(
  val fileChanges: List<FileChange>,
  val changeReviewData: ChangeReviewData? = null,
  val suggestionFixStates: Map<String, FixState> = emptyMap(),
  val generationProgress: ReviewGenerationProgress = ReviewGenerationProgress.NOT_STARTED(),
  val inProgressThemes: List<ChangeReviewData.Theme> = emptyList(),
  val reviewedItemIds: Set<String> = emptySet(),
  val sessionId: String,
  val entryPoint: ChangeReviewEvent.EntryPoint,
) {
  /**
   * A FileChange stored as its path string plus before and after text, without the VirtualFile or
   * diff info.
   */
  @Serializable
  private data class StoredChange(val sessionId: String, val path: String, val before: String?, val after: String?, val wasAdded: Boolean, val wasDeleted: Boolean)

  /**
   * Mirrors PersistedData field for field, except that changes are stored in the form above.
   */
  @Serializable
  private data class Stored(
    val fileChanges: List<StoredChange>,
    val changeReviewData: ChangeReviewData? = null,
    val suggestionFixStates: Map<String, FixState> = emptyMap(),
    val generationProgress: ReviewGenerationProgress = ReviewGenerationProgress.NOT_STARTED(),
    val inProgressThemes: List<ChangeReviewData.Theme> = emptyList(),
    val reviewedItemIds: Set<String> = emptySet(),
    val sessionId: String,
    val entryPoint: ChangeReviewEvent.EntryPoint,
  )

  companion object {
    /**
     * ignoreUnknownKeys lets extra keys in a file be skipped. encodeDefaults writes defaulted
     * fields too, so every field appears in the output.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun toJson(data: PersistedData): JsonElement =
      json.encodeToJsonElement(
        Stored.serializer(),
        Stored(
          data.fileChanges.map { StoredChange(it.sessionId, it.path.toString(), it.originalContent, it.newContent, it.wasAdded, it.wasDeleted) },
          data.changeReviewData, data.suggestionFixStates, data.generationProgress, data.inProgressThemes, data.reviewedItemIds, data.sessionId, data.entryPoint,
        ),
      )

    /** The data of [element], or null when it is not a review. */
    fun fromJson(element: JsonElement): PersistedData? {
      // Keys missing from the JSON take their defaults. sessionId, entryPoint and fileChanges have
      // no default, so a file lacking any of them returns null.
      val stored = runCatching { json.decodeFromJsonElement(Stored.serializer(), element) }.getOrNull() ?: return null
      val changes =
        stored.fileChanges.map {
          // The path string is turned back into a Path exactly as it was saved.
          val path = Path.of(it.path)
          // findFileByNioFile gives null for a file that is no longer on disk. The diff info is
          // rebuilt from the stored before and after text.
          FileChange(it.sessionId, path, LocalFileSystem.getInstance().findFileByNioFile(path), getDiffInfo(it.before, it.after), it.wasAdded, it.wasDeleted)
        }
      return PersistedData(changes, stored.changeReviewData, stored.suggestionFixStates, stored.generationProgress, stored.inProgressThemes, stored.reviewedItemIds, stored.sessionId, stored.entryPoint)
    }
  }
}
