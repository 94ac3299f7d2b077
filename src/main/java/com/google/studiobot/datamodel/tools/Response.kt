package com.google.studiobot.datamodel.tools

import kotlinx.serialization.Serializable

/** The result of a tool call, sent back to the model. */
@Serializable
data class Response(
  val message: String = "",
  val executionStatus: ToolExecutionStatus = ToolExecutionStatus.UNDEFINED_STATUS,
  val isError: Boolean = false,
) {
  companion object {
    /** The response of a step that has not finished yet. */
    val UNDEFINED = Response()

    fun success(message: String, status: ToolExecutionStatus = ToolExecutionStatus.OK): Response =
      Response(message, status, isError = false)

    fun error(message: String, status: ToolExecutionStatus = ToolExecutionStatus.ERROR_OCCURRED): Response =
      Response(message, status, isError = true)
  }
}
