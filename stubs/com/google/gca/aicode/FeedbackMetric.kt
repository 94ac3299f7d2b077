// Stand-in for the code-assist server protocol's com.google.gca.aicode.FeedbackMetric message and its builder `feedbackMetric { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import com.google.protobuf.Timestamp
import kotlinx.serialization.Serializable

@Serializable
class FeedbackMetric {
  var eventTime: Timestamp? = null
  var responseId: String = ""
  var suggestionInteraction: SuggestionInteraction? = null
}

fun feedbackMetric(block: FeedbackMetric.() -> Unit): FeedbackMetric = FeedbackMetric().apply(block)
