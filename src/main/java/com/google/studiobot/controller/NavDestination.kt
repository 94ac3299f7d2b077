package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProviderState

/** The screen the trajectory UI is on. */
sealed interface NavDestination {
  data object Initializing : NavDestination

  data object Timeline : NavDestination

  data object ContextApproval : NavDestination

  data class Onboarding(val providerId: String) : NavDestination
}

/** What the screen machine decides on: each provider's state and whether context sharing needs approval. */
data class StateContext(val providerStates: List<ModelApiProviderState>, val requiresApproval: Boolean)
