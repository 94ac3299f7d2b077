/*
 * Holds a review's live state as separate StateFlows that the UI and the agent observe. Each flow
 * starts from a constructor argument, so a state restored through from resumes where its file left
 * off. Every flow is changed only through the methods here.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** What a review holds: the changes under review, the report as generated so far, fixes and reviewed items. */
class ChangeReviewState(
  val fileChanges: List<FileChange>,
  changeReviewData: ChangeReviewData? = null,
  suggestionFixStates: Map<String, FixState> = emptyMap(),
  generationProgress: ReviewGenerationProgress = ReviewGenerationProgress.NOT_STARTED(),
  inProgressThemes: List<ChangeReviewData.Theme> = emptyList(),
  reviewedItemIds: Set<String> = emptySet(),
) {
  /**
   * Each private MutableStateFlow backs the read-only view of the same name below.
   */
  private val _changeReviewData = MutableStateFlow(changeReviewData)
  private val _suggestionFixStates = MutableStateFlow(suggestionFixStates)
  private val _generationProgress = MutableStateFlow(generationProgress)
  private val _inProgressThemes = MutableStateFlow(inProgressThemes)
  private val _reviewedItemIds = MutableStateFlow(reviewedItemIds)

  /** The finished report; null until generation completes. */
  val changeReviewData: StateFlow<ChangeReviewData?> = _changeReviewData
  /**
   * Fix progress per suggestion id.
   */
  val suggestionFixStates: StateFlow<Map<String, FixState>> = _suggestionFixStates
  val generationProgress: StateFlow<ReviewGenerationProgress> = _generationProgress
  /** The themes received while the report is still being generated. */
  val inProgressThemes: StateFlow<List<ChangeReviewData.Theme>> = _inProgressThemes
  /**
   * No method here changes this set; it keeps its constructor value.
   */
  val reviewedItemIds: StateFlow<Set<String>> = _reviewedItemIds

  /**
   * update is an atomic read-modify-write. Giving an id that is already present replaces its old
   * state.
   */
  fun updateFixState(id: String, state: FixState) = _suggestionFixStates.update { it + (id to state) }

  fun setGenerationProgress(progress: ReviewGenerationProgress) {
    // A StateFlow does not emit a value equal to its current one, so setting the same progress
    // again notifies no collector.
    _generationProgress.value = progress
  }

  fun setInProgressThemes(themes: List<ChangeReviewData.Theme>) {
    // The whole list is replaced, not merged.
    _inProgressThemes.value = themes
  }

  fun setChangeReviewData(data: ChangeReviewData) {
    _changeReviewData.value = data
  }

  companion object {
    /**
     * Copies each persisted field into the matching constructor argument; sessionId and entryPoint
     * are not kept here.
     */
    fun from(data: PersistedData) =
      ChangeReviewState(data.fileChanges, data.changeReviewData, data.suggestionFixStates, data.generationProgress, data.inProgressThemes, data.reviewedItemIds)
  }
}
