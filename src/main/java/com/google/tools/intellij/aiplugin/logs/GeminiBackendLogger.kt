package com.google.tools.intellij.aiplugin.logs

import com.intellij.openapi.diagnostic.Logger

/** The log of what the plug-in sent to and got from the code-assist server (the IDE log's "GeminiBackend" category). */
class GeminiBackendLogger private constructor(private val logger: Logger) {
  fun info(message: String) = logger.info(message)

  fun debug(message: String, t: Throwable? = null) = logger.debug(message, t)

  fun warn(message: String, t: Throwable? = null) = logger.warn(message, t)

  companion object {
    @JvmField val INSTANCE = GeminiBackendLogger(Logger.getInstance("GeminiBackend"))
  }
}
