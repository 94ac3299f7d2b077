/*
 * Carries a tool call's result: success fills status, while error fills error and nothing else.
 * text() returns whichever one is set. isError() treats every status except OK and the
 * BUILD_FINISHED ones as a failure.
 */
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange

/** What a tool call answered: its text, an optional image, the files it changed, and how it went. */
class Response private constructor(
  val status: String?,
  val error: String?,
  val blob: Blob?,
  val executionStatus: ToolExecutionStatus,
  val fileChanges: List<FileChange>? = null,
) {
  fun text(): String = status ?: error ?: ""

  /**
   * Keeps only the first 200 characters of the text, so log lines stay short.
   */
  override fun toString(): String = "Response(executionStatus=$executionStatus, text=${text().take(200)})"

  /**
   * Names starting with BUILD_FINISHED count as no error, even BUILD_FINISHED_WITH_ERRORS, while
   * BUILD_FAILED does count as an error.
   */
  enum class ToolExecutionStatus {
    OK,
    ERROR_OCCURRED,
    ERR_FILE_NOT_FOUND,
    ERR_FILE_INACCESSIBLE,
    ERR_FILE_NOT_IN_PROJECT,
    ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
    ERR_FILE_BLOCKED_BY_GIT_IGNORE,
    ERR_FILE_CRITIC_TIMED_OUT,
    ERR_FILE_IS_DIRECTORY,
    ERR_INVALID_LINE_RANGE,
    ERR_IO_EXCEPTION,
    ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
    ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT,
    ERR_USER_REJECTED_PROPOSAL,
    ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
    BUILD_FINISHED_SUCCESSFULLY,
    BUILD_FINISHED_WITH_ERRORS,
    BUILD_TASK_NOT_FOUND,
    BUILD_FAILED,
    BUILD_INTERRUPTED,
    GRADLE_ERR_NOT_ANDROID,
    GRADLE_ERR_MODULE_NOT_FOUND,
    GRADLE_ERR_ARTIFACT_NOT_FOUND,
    GRADLE_ERR_VARIANT_NOT_FOUND,
    GRADLE_ERR_WRONG_ARTIFACT,
    GRADLE_ERR_MISSING_DATA,
    GRADLE_ERR_NO_MODULES,
    MALFORMATTED_TOOL_CALL,
    INVALID_ARGUMENTS,
    INVALID_URL;

    /** Whether the tool failed to do what it was asked (a finished build, even with errors, is no failure). */
    fun isError(): Boolean = this != OK && !name.startsWith("BUILD_FINISHED")
  }

  companion object {
    /**
     * A success may still carry a status other than OK, such as BUILD_FINISHED_WITH_ERRORS.
     */
    @JvmStatic
    fun success(
      responseText: String,
      image: Blob? = null,
      executionStatus: ToolExecutionStatus = ToolExecutionStatus.OK,
      fileChanges: List<FileChange>? = null,
    ): Response = Response(responseText, null, image, executionStatus, fileChanges)

    /**
     * A null text becomes "Unknown error", so error responses always have a message.
     */
    @JvmStatic
    fun error(text: String?, status: ToolExecutionStatus = ToolExecutionStatus.ERROR_OCCURRED): Response =
      Response(null, text ?: "Unknown error", null, status)
  }
}
