// Stand-in for the cloud code-assist API's SuggestionTelemetry message: what the server counted in a suggestion
// (the number of comment lines, as a wrapped integer).
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class SuggestionTelemetry {
  @SerialName("commentLines") private var commentLinesValue: Int32Value? = null

  val commentLines: Int32Value? get() = commentLinesValue

  fun setCommentLines(value: Int32Value?): SuggestionTelemetry = apply { commentLinesValue = value }

  /** A wrapped integer (protobuf's Int32Value). */
  @Serializable
  class Int32Value(val value: Int = 0)
}
