package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelApi

/** What a [ModelApiProvider] offers now. */
sealed interface ModelApiProviderState {
  object Unavailable : ModelApiProviderState

  data class Available(val models: List<ModelApi>) : ModelApiProviderState

  /** The user must do something ([actionId]) before the provider can offer models. */
  data class ActionRequired(val label: String, val actionId: String) : ModelApiProviderState

  /** The user must go through the provider's onboarding (its action [actionId], if any) first. */
  data class OnboardingRequired(val providerId: String, val label: String, val actionId: String? = null) : ModelApiProviderState

  companion object {
    /** Available with [models], or Unavailable when there are none. */
    operator fun invoke(models: List<ModelApi>): ModelApiProviderState = if (models.isEmpty()) Unavailable else Available(models)
  }
}
