package com.android.studio.ml.journeys.view.compose

/**
 * Which row gets the focus, and where its caret goes: column [desiredColumnIndex] of its first or
 * last line ([desiredColumnOffsetOrigin]); a negative column leaves the caret where it is.
 */
data class ActionPromptFocus(
  val actionPromptIndex: Int,
  val desiredColumnIndex: Int = -1,
  val desiredColumnOffsetOrigin: Origin = Origin.FromFirstLine,
) {
  enum class Origin {
    FromFirstLine,
    FromLastLine,
  }
}
