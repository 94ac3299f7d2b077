package com.android.studio.ml.bot.commands

import com.android.studio.ml.ModelError
import com.google.aiplugin.agents.Tool

/** What the V1 chat does with a typed query after the slash commands have seen it. */
sealed class InterpreterResult {
  /** The command did all there was to do. */
  data object NullOutput : InterpreterResult()

  /** Ask the model [processedQuery]. */
  data class AskModel(val processedQuery: String) : InterpreterResult()

  /** The command answered [response] itself. */
  data class LocallyExecuted(val processedQuery: String, val status: Status, val response: String) : InterpreterResult()

  /** Run [tool] with [args] (`/invoke`). */
  data class InvokeTool(val tool: Tool<*>, val args: Map<String, Any?>) : InterpreterResult()

  enum class Status {
    SUCCESS,
    INFO,
    WARNING,
    ERROR;

    /** The severity a command's answer shows with; null for a plain answer. */
    fun toSeverity(): ModelError.Severity? =
      when (this) {
        SUCCESS -> null
        INFO -> ModelError.Severity.INFO
        WARNING -> ModelError.Severity.WARNING
        ERROR -> ModelError.Severity.ERROR
      }
  }
}
