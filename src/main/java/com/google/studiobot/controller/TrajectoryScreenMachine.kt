/*
 * Decides which trajectory screen to show by folding every provider's state flow and the
 * context-approval flag into one navigation StateFlow, then turns that destination into a
 * TrajectoryUiState. Construction starts a collector in the given scope. Each combined emission
 * runs through scan, which keeps the previous provider states so computeNewState can spot a
 * provider that has just become available. toTimeline and toOnboarding set the destination
 * directly, but the next flow emission recomputes it from that value.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.ui.BannerUiState
import com.google.studiobot.ui.ContextUsageUiState
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TierBadgeUiState
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.querybox.QueryBoxState
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.scan

/**
 * State machine that decides which screen to show.
 *
 * Moves between screens based on model provider availability and whether context sharing needs approval.
 */
class TrajectoryScreenMachine(
  coroutineScope: CoroutineScope,
  providers: Iterable<ModelApiProvider>,
  private val contextSharingSettingProvider: ContextSharingSettingProvider? = null,
  private val queryBoxState: QueryBoxState = QueryBoxState(),
) {
  private val providers = providers.toList()
  /**
   * Stays Initializing until the combined flow first emits, which needs every provider flow and
   * the approval flow to have emitted once.
   */
  private val _currentScreen = MutableStateFlow<NavDestination>(NavDestination.Initializing)
  val currentScreen: StateFlow<NavDestination> = _currentScreen.asStateFlow()

  private val logger = Logger.getInstance(TrajectoryScreenMachine::class.java)

  init {
    // Seed for scan: the first real emission is compared against all-Unavailable states, so a
    // provider that is already Available then counts as newly available.
    val initialStates = List(this.providers.size) { ModelApiProviderState.Unavailable }
    // Emits one list per change, in the same order as providers, so index i always refers to the
    // same provider across emissions.
    val statesFlow = combine(this.providers.map { it.state }) { it.toList() }
    // With no setting provider, approval is never required.
    val requiresApprovalFlow = contextSharingSettingProvider?.requiresApproval ?: flowOf(false)

    // The scan lambda writes the destination as a side effect; the scanned values only carry the
    // previous context forward.
    combine(statesFlow, requiresApprovalFlow) { states, requiresApproval ->
        StateContext(states, requiresApproval)
      }
      .scan(
        StateContext(providerStates = initialStates, requiresApproval = false)
      ) { previousContext, currentContext ->
        _currentScreen.value = computeNewState(
          _currentScreen.value,
          previousContext.providerStates,
          currentContext.providerStates,
          currentContext.requiresApproval
        )
        // Returning the current context makes it previousContext for the next emission.
        currentContext
      }
      .launchIn(coroutineScope)
  }

  /**
   * The screen for the current destination, from the controller's combined flows: conversations,
   * conversation UI, context usage, model picker, tier badge, permission approvals, timeline
   * banners, planning banner and whether the service is supported.
   */
  fun computeUiState(states: Array<Any?>): TrajectoryUiState {
    // Positions matter: 1 conversation, 2 context usage, 3 model picker, 4 tier badge, 6 timeline
    // banners, 7 planning banner, 8 service support; 0 and 5 are not read. A reordered array fails
    // these casts at runtime.
    val conversationUiState = states[1] as ConversationUiState
    @Suppress("UNCHECKED_CAST") val timelineBanners = states[6] as List<BannerUiState>
    val planningBanner = states[7] as BannerUiState?
    val isServiceSupported = states[8] as Boolean
    return when (val destination = currentScreen.value) {
      NavDestination.Initializing -> TrajectoryUiState.Initializing
      NavDestination.ContextApproval -> TrajectoryUiState.ContextApproval
      is NavDestination.Onboarding ->
        TrajectoryUiState.Onboarding(OnboardingUiState.StudioModels(destination.providerId))
      // The planning banner, when not null, is listed before the timeline banners.
      NavDestination.Timeline ->
        TrajectoryUiState.Timeline(
          topBarState = conversationUiState.topBar,
          timelineState = conversationUiState.timeline,
          queryBoxState = queryBoxState,
          modelPickerState = states[3] as ModelPickerUiState,
          contextUsageState = states[2] as ContextUsageUiState,
          tierBadgeUiState = states[4] as TierBadgeUiState,
          banners = listOfNotNull(planningBanner) + timelineBanners,
          isEnabled = isServiceSupported,
        )
    }
  }

  /**
   * Manually transitions to Timeline.
   */
  fun toTimeline() {
    logger.info("Manually transitioning to Timeline")
    // Holds only until the next combined emission, which recomputes from Timeline and may fall
    // back if no provider is available.
    _currentScreen.value = NavDestination.Timeline
  }

  /**
   * Manually transitions to Onboarding for a specific provider.
   */
  fun toOnboarding(providerId: String) {
    logger.info("Manually transitioning to Onboarding for provider: $providerId")
    _currentScreen.value = NavDestination.Onboarding(providerId)
  }

  /**
   * Computes the new navigation state based on current destination, previous and current provider states.
   */
  private fun computeNewState(
    currentDestination: NavDestination,
    previousStates: List<ModelApiProviderState>,
    currentStates: List<ModelApiProviderState>,
    requiresApproval: Boolean,
  ): NavDestination {
    // Approval outranks provider availability in every destination.
    if (requiresApproval) return NavDestination.ContextApproval

    val anyAvailable = currentStates.anyAvailable()
    val onboardingProviderId = firstOnboardingProviderId(currentStates)
    // For example, states [Unavailable, OnboardingRequired("a")] give Onboarding("a"), while
    // states with no onboarding provider give Timeline even if none is available.
    val fallbackDestination = onboardingProviderId?.let { NavDestination.Onboarding(it) } ?: NavDestination.Timeline

    return when (currentDestination) {
      NavDestination.Initializing -> {
        if (anyAvailable) {
          logger.info("Initialized with available providers. Moving to Timeline.")
          NavDestination.Timeline
        } else {
          logger.info("No available providers found during initialization. Falling back to $fallbackDestination")
          fallbackDestination
        }
      }
      NavDestination.ContextApproval -> {
        if (anyAvailable) {
          logger.info("Context approved with available providers. Moving to Timeline.")
          NavDestination.Timeline
        } else {
          logger.info("Context approved but no available providers found. Falling back to $fallbackDestination")
          fallbackDestination
        }
      }
      NavDestination.Timeline -> {
        if (anyAvailable) {
          logger.info("Stay on Timeline. Model providers are available.")
          currentDestination
        } else {
          logger.info("Lost all available providers while on Timeline. Falling back to $fallbackDestination")
          fallbackDestination
        }
      }
      is NavDestination.Onboarding -> {
        // Leaves Onboarding only on a transition, not when a provider is merely available: after
        // toOnboarding while a provider stays Available, the screen remains on Onboarding.
        if (hasNewlyAvailableProvider(previousStates, currentStates)) {
          logger.info("Newly available provider detected. Moving back to Timeline.")
          NavDestination.Timeline
        } else {
          logger.info("Stay on Onboarding for provider: ${currentDestination.providerId}")
          currentDestination
        }
      }
    }
  }

  /**
   * Returns the id of the first provider that requires onboarding, or null if there is none.
   */
  private fun firstOnboardingProviderId(currentStates: List<ModelApiProviderState>): String? =
    currentStates.firstNotNullOfOrNull { state ->
      (state as? ModelApiProviderState.OnboardingRequired)?.providerId
    }

  /**
   * hasNewlyAvailableProvider pairs states by index with zip; both lists come from the same
   * providers, so their lengths match. For example, [Unavailable, Available] to [Available,
   * Available] is true, while [Available] to [Available] is false.
   */
  companion object {
    private fun List<ModelApiProviderState>.anyAvailable(): Boolean =
      any { it is ModelApiProviderState.Available }

    /**
     * True if some provider went from not available to available between the two state lists.
     */
    private fun hasNewlyAvailableProvider(
      previous: List<ModelApiProviderState>,
      current: List<ModelApiProviderState>,
    ): Boolean =
      previous.zip(current).any { (p, c) ->
        p !is ModelApiProviderState.Available && c is ModelApiProviderState.Available
      }
  }
}
