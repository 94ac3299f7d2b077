package com.android.studio.ml.bot.configuration

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

/** The user's Gemini API key: the environment variable `GEMINI_API_KEY`, null when it is not set. */
@Service(Service.Level.APP)
class GeminiApiKeyService {
  val geminiApiKey: String?
    get() = System.getenv("GEMINI_API_KEY")?.takeIf { it.isNotBlank() }

  companion object {
    @JvmStatic fun getInstance(): GeminiApiKeyService = ApplicationManager.getApplication().getService(GeminiApiKeyService::class.java)
  }
}
