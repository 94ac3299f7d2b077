/*
 * Holds one Compose state per answer, starting at NotSet, so UI that reads rating.value recomposes
 * when it changes. Instances come from createInstance, and toString shows the rating with the
 * metadata's trace id.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.SmlMetadata

/** The user's rating of one answer, for the response described by [metadata]. */
class MessageFeedbackModel private constructor(val metadata: SmlMetadata) {
  val rating: MutableState<Rating> = mutableStateOf(Rating.NotSet)

  enum class Rating {
    Upvoted,
    Downvoted,
    NotSet,
  }

  override fun toString(): String = "MessageFeedbackModel(rating=${rating.value}, traceId=${metadata.traceId})"

  companion object {
    fun createInstance(metadata: SmlMetadata): MessageFeedbackModel = MessageFeedbackModel(metadata)
  }
}
