/*
 * Reports how far report generation has come.
 */
package com.google.tools.aiplugin.editor.changereview.session

import kotlinx.serialization.Serializable

/** The step the review report's generation is at; [detail] is the latest progress line. */
@Serializable
sealed class ReviewGenerationProgress {
  abstract val detail: String

  /**
   * True only for COMPLETE and COMPLETE_WITH_ERROR.
   */
  val isFinished: Boolean
    get() = this is COMPLETE || this is COMPLETE_WITH_ERROR

  /**
   * These data classes compare by detail, so NOT_STARTED("x") does not equal NOT_STARTED().
   */
  @Serializable data class NOT_STARTED(override val detail: String = "") : ReviewGenerationProgress()

  @Serializable data class INITIAL_ANALYSIS(override val detail: String = "") : ReviewGenerationProgress()

  @Serializable data class GENERATING_SUMMARY(override val detail: String = "") : ReviewGenerationProgress()

  /**
   * A single object whose detail is always empty.
   */
  @Serializable data object COMPLETE : ReviewGenerationProgress() {
    override val detail = ""
  }

  @Serializable data class COMPLETE_WITH_ERROR(override val detail: String = "") : ReviewGenerationProgress()
}
