package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Builds a review report into [state] as the review tools send its parts: the summary, then the
 * themes. Themes show in the state as they grow; the report is set once generation completes.
 */
class CodeReviewBuilder(private val state: ChangeReviewState) {
  @Volatile private var summary: String? = null
  private val _themes = CopyOnWriteArrayList<ThemeBuilder>()

  val themes: List<ThemeBuilder>
    get() = _themes

  val summaryDataReceiver: StructuredReviewToolReceiver =
    object : StructuredReviewToolReceiver {
      override fun receiveText(text: String): String {
        summary = text
        return "Summary recorded."
      }
    }

  val themeDataReceiver: StructuredReviewToolReceiver =
    object : StructuredReviewToolReceiver {
      override fun receiveTheme(title: String, importance: ChangeReviewData.Importance): String {
        _themes += ThemeBuilder("theme${_themes.size}", title, importance) { state.setInProgressThemes(_themes.map { it.build() }) }
        state.setInProgressThemes(_themes.map { it.build() })
        return "Theme \"$title\" added."
      }
    }

  fun hasSummary() = summary != null

  fun hasThemes() = _themes.isNotEmpty()

  fun setProgress(progress: ReviewGenerationProgress) {
    if (progress == ReviewGenerationProgress.COMPLETE) {
      state.setChangeReviewData(ChangeReviewData(summary.orEmpty(), _themes.map { it.build() }))
    }
    state.setGenerationProgress(progress)
  }
}
