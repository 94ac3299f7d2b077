package com.android.tools.idea.studiobot

import java.util.UUID

/** One piece of a model reply, or of an agent run built on it. */
abstract class Content {
  /** Data about the piece (token usage, call ids...) for metrics and logs. */
  abstract val metadata: Map<String, Any?>

  /** Markdown text. [userMetadata] carries data for the UI, e.g. code blocks to integrate. */
  data class TextContent(
    val markdown: String,
    val references: List<Citation> = emptyList(),
    val userMetadata: Map<String, Any> = emptyMap(),
    val fileUsage: FileUsage? = null,
    val thoughtSignature: String? = null,
    override val metadata: Map<String, Any?> = emptyMap(),
  ) : Content() {
    val text: String
      get() = markdown
  }

  /** The model's reasoning, shown apart from the answer. */
  data class Thought(
    val text: String,
    val thoughtSignature: String? = null,
    override val metadata: Map<String, Any?> = emptyMap(),
  ) : Content()

  /** Binary output of the model, e.g. a generated image. */
  data class BlobContent(
    val blob: Blob,
    override val metadata: Map<String, Any?> = emptyMap(),
  ) : Content()

  /**
   * A call of the function [name] that the model asks for. Once dispatched, [tool] and
   * [toolHandler] hold the agent tool and the handler that ran it.
   */
  data class FunctionCall(
    val name: String,
    val args: Map<String, Any?>,
    override val metadata: Map<String, Any?> = emptyMap(),
    val id: String = UUID.randomUUID().toString(),
    val thoughtSignature: String? = null,
    val tool: Any? = null,
    val toolHandler: Any? = null,
  ) : Content()

  /** The result of [call]: its text, an image, the files it changed, and how it went. */
  data class FunctionCallResponse(
    val call: FunctionCall,
    val text: String?,
    val blob: Blob?,
    val fileChanges: List<FileChange>?,
    val status: Status,
    override val metadata: Map<String, Any?> = emptyMap(),
  ) : Content() {
    enum class Status {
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
      INVALID_URL,
    }
  }
}
