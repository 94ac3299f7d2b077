package com.android.studio.ml.bot.reporting

/** Rules for what telemetry may carry. */
object AgentTelemetryUtils {
  /** First-party model providers, whose model ids are public names. */
  private val FIRST_PARTY_PROVIDERS = setOf("AICode", "Gemini")

  /**
   * The model id as telemetry may log it: the first-party providers' ids and "default" as they
   * are; any other provider's id (a user's own endpoint or model) as "custom"; no id stays null.
   */
  fun filterModelId(modelId: String?, providerId: String?): String? =
    when {
      modelId == null -> null
      modelId == "default" -> modelId
      providerId in FIRST_PARTY_PROVIDERS -> modelId
      else -> "custom"
    }
}
