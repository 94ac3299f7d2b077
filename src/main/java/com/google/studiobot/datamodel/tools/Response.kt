package com.google.studiobot.datamodel.tools

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import kotlinx.serialization.Serializable

/** The result of a tool call, sent back to the model. */
@Serializable
data class Response(
  val message: String = "",
  val executionStatus: ToolExecutionStatus = ToolExecutionStatus.UNDEFINED_STATUS,
  val isError: Boolean = false,
  /** Images that go with the message (a rendered preview, for one). */
  val blobs: List<@Serializable(with = BlobSerializer::class) Blob> = emptyList(),
) {
  companion object {
    /** The response of a step that has not finished yet. */
    val UNDEFINED = Response()

    fun success(message: String, status: ToolExecutionStatus = ToolExecutionStatus.OK): Response =
      Response(message, status, isError = false)

    fun success(message: String, blobs: List<Blob>): Response = Response(message, ToolExecutionStatus.OK, isError = false, blobs = blobs)

    fun error(message: String, status: ToolExecutionStatus = ToolExecutionStatus.ERROR_OCCURRED): Response =
      Response(message, status, isError = true)
  }
}
