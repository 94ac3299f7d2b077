/*
 * Derives the plugin's onboarding state (INITIALIZING, ONBOARDING or ONBOARDED) by combining the
 * authentication, experiment-flag, selected-project and user-tier flows. One combined collector
 * runs calculateCurrentState and sends its result into _currentState. The completion side effects
 * in setUserHasCompletedOnboarding run only when the state changes to ONBOARDED. Other collectors
 * in the same scope emit restartOnboarding when auth has no profile info, refresh settings
 * notifications and health checks when the state or flags change, and log each state.
 * getStatusBarDescription follows the same decision order to produce a status message, or null
 * when nothing is missing.
 */
package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.AiPluginOnboardingSessionTracking
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.experimentation.nonDefaultValueUpdates
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.notification.AiPluginGotItToolTipsService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Service
/**
 * Represents the current state of our Onboarding process as a state flow.  Observe it like a
 * Flow / StateFlow / SharedFlow.
 */
class AiPluginOnboardingState(private val coroutineScope: CoroutineScope) :
  OnboardingState {
  companion object {
    fun getInstance(): AiPluginOnboardingState {
      return service<AiPluginOnboardingState>()
    }
  }

  private val logger = Logger.getInstance(AiPluginOnboardingState::class.java)

  /**
   * Starts at INITIALIZING so observers see a waiting state until the first combined
   * recalculation. Because it is a StateFlow, tryEmit always succeeds, and an equal consecutive
   * value is not delivered to collectors again.
   */
  private val _currentState: MutableStateFlow<OnboardingState.State> =
    MutableStateFlow(OnboardingState.State.INITIALIZING)

  override val currentState: StateFlow<OnboardingState.State> = _currentState.asStateFlow()

  /**
   * Created without replay or buffer, so emit waits for current subscribers, and an event emitted
   * while nobody collects is dropped.
   */
  private val _resetOnboarding = MutableSharedFlow<Unit>()
  override val restartOnboarding: SharedFlow<Unit> = _resetOnboarding

  init {
    val userTierStateFlow = UserTierService.getInstance().currentState
    val gcpProjectFlow = service<CaicProjectService>().caicProjectId
    val flagsFlow =
      service<ExperimentationFlagsService>()
        .nonDefaultValueUpdates(FeatureFlagsService.enableFreeTier)
    val authFlow = Authenticator.current().authenticationState
    authFlow
      .onEach { authState ->
        // if the user has no profile info (e.g. logged out) we need to restart the entire
        // onboarding.
        if (!Authenticator.AuthState.hasProfileInfo(authState)) {
          // Fires for every auth emission without profile info, not only on transitions, so
          // subscribers can receive repeated restart requests.
          _resetOnboarding.emit(Unit)
        }
      }
      .launchIn(coroutineScope)
    // combine waits until all four flows have emitted at least once. After that it reruns the
    // lambda whenever any one of them emits.
    combine(authFlow, flagsFlow, gcpProjectFlow, userTierStateFlow) {
        authState,
        _,
        currentProject,
        userTierState ->
        when (calculateCurrentState(authState, currentProject, userTierState)) {
          OnboardingState.State.INITIALIZING ->
            _currentState.tryEmit(OnboardingState.State.INITIALIZING)
          // These branches are evaluated on every recalculation, but the completion side effects,
          // such as tracking and the welcome tour, run only on a transition to ONBOARDED.
          OnboardingState.State.ONBOARDING -> setUserHasNotCompletedOnboarding()
          OnboardingState.State.ONBOARDED ->
            if (_currentState.value != OnboardingState.State.ONBOARDED) {
              // Example: auth has a profile, flags are loaded, the project is "p" and the tier is
              // Ready, which gives ONBOARDED and completes onboarding once. A later flag emission
              // with the same inputs takes the empty else branch.
              setUserHasCompletedOnboarding()
            } else {}
        }
      }
      .launchIn(coroutineScope)

    // react to changes of the onboarding state and the experiment flags.
    _currentState
      .combine(
        service<ExperimentationFlagsService>()
          .flagsUpdates
      ) { state, _ ->
        val healthChecker = service<HealthChecker>()
        // Runs on every combined emission, including a flag update that leaves the state
        // unchanged.
        StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
        // ONBOARDING discards earlier health results. ONBOARDED starts a background check, which
        // repeats whenever flags update while onboarded. INITIALIZING does nothing.
        when (state) {
          OnboardingState.State.ONBOARDING -> healthChecker.clearResults()
          OnboardingState.State.ONBOARDED -> healthChecker.healthCheckInBackground()
          else -> {}
        }
      }
      .launchIn(coroutineScope)

    // journal the updates of the onboarding state
    _currentState
      .onEach { state ->
        logger.info("Onboarding state: ${state}")
      }
      .launchIn(coroutineScope)
  }

  /**
   * The checks run in a fixed order: auth still initializing, missing profile, flags still at
   * defaults, then tier and project. A logged-out user whose flags are still defaults therefore
   * gets ONBOARDING, not INITIALIZING. Flags are read from the cache directly, not from the
   * combined flow.
   */
  @VisibleForTesting
  fun calculateCurrentState(
    authState: Authenticator.AuthState,
    currentProject: String?,
    userTierState: UserTierService.State,
  ): OnboardingState.State {
    // still initializing, lets wait until we know out onboarding state.
    if (authState is Authenticator.AuthState.Initializing) return OnboardingState.State.INITIALIZING
    // first lets see if the user is logged in. If not we need to display the onboarding.
    if (!Authenticator.AuthState.hasProfileInfo(authState)) return OnboardingState.State.ONBOARDING
    // lets check if the flags are already loaded. If not, we need to wait.
    if (
      ExperimentationCacheService.getInstance()
        .currentFlags.value is ExperimentationCacheService.Flags.Defaults
    )
      // Flags at Defaults means they have not loaded yet, so the result waits instead of deciding
      // on default values.
      return OnboardingState.State.INITIALIZING

    // With tier-aware onboarding, only Ready together with a non-blank project yields ONBOARDED.
    // Unknown keeps waiting, and every other tier state shows onboarding.
    return if (FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()) {
      when (userTierState) {
        is UserTierService.State.Error -> {
          logger.info("UserTierService.State.Error show Onboarding.")
          OnboardingState.State.ONBOARDING
        }
        is UserTierService.State.LoadCodeAssistCall -> {
          logger.info("UserTierService.State.LoadCodeAssistCall show Onboarding.")
          OnboardingState.State.ONBOARDING
        }
        is UserTierService.State.OnboardingCall -> {
          logger.info("UserTierService.State.OnboardingCall show Onboarding.")
          OnboardingState.State.ONBOARDING
        }
        is UserTierService.State.Ready ->
          if (currentProject.isNullOrBlank()) {
            logger.info("UserTierService.State.Ready and currentProject is null show Onboarding.")
            OnboardingState.State.ONBOARDING
          } else {
            logger.info(
              "UserTierService.State.Ready and currentProject is not null show Timeline."
            )
            OnboardingState.State.ONBOARDED
          }
        is UserTierService.State.Unknown -> {
          logger.info("UserTierService.State.Unknown show Initializing.")
          OnboardingState.State.INITIALIZING
        }
        is UserTierService.State.UserInput -> {
          logger.info("UserTierService.State.UserInput show Onboarding.")
          OnboardingState.State.ONBOARDING
        }
      }
    } else {
      // if no project selected, show the onboarding dialog.
      if (currentProject.isNullOrBlank()) {
        logger.info("Tiers Disabled and currentProject is null show Onboarding.")
        OnboardingState.State.ONBOARDING
      } else {
        logger.info("Tiers Disabled and currentProject is not null show Timeline.")
        OnboardingState.State.ONBOARDED
      }
    }
  }

  /**
   * The order of steps is: read the email, persist completion, record the email if it changed,
   * emit ONBOARDED, then run tier-aware tracking. Collectors reacting to ONBOARDED therefore find
   * the setting and the stored email already written.
   */
  override fun setUserHasCompletedOnboarding() {
    val currentUserEmail = Authenticator.current().loggedInUser?.email
    StudioBotAppSettings.getInstance().setIsOnboardingCompleted(true)
    // A null email only logs a warning. Completion is still persisted and emitted.
    if (currentUserEmail == null) {
      logger.warn("Current user email should not be null here.")
    } else if (
      currentUserEmail != service<AiPluginSettingsProvider>().lastLoggedInEmail
    ) {
      logger.info("Resetting chat history since the user has changed.")
      // Once the new email is stored, a later completion by the same user skips this branch.
      service<AiPluginSettingsProvider>().updateLastLoggedInEmail(currentUserEmail)
    }
    _currentState.tryEmit(OnboardingState.State.ONBOARDED)
    logger.info("Onboarding marked as completed")


    // Tracking, the session reset and the welcome tour run only with tier-aware onboarding. The
    // combine collector calls this method only on a transition into ONBOARDED, so they do not
    // repeat while the state stays ONBOARDED.
    if (FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()) {
      val tierId = service<UserTierService>().currentUserTierId
      service<UsageTrackerService>().trackOnboardingEnd(tierId)
      service<AiPluginOnboardingSessionTracking>().prepareForNewOnboarding()
      service<AiPluginGotItToolTipsService>().showWelcomeTour()
    }

  }

  /**
   * Called on every recalculation that yields ONBOARDING. StateFlow drops the repeated value, but
   * the log line is written each time.
   */
  override fun setUserHasNotCompletedOnboarding() {
    _currentState.tryEmit(OnboardingState.State.ONBOARDING)
    logger.info("Onboarding completion has been reset")
  }

  override fun clearOnboardingRelatedSettings(project: Project) {
    // Nothing to clear.
  }

  /**
   * Each default reads the current snapshot of its source, so callers may pass explicit values
   * instead. The result is null when nothing blocks the plugin. An auth state without profile info
   * reports logged out, and there is no separate initializing message.
   */
  fun getStatusBarDescription(
    authState: Authenticator.AuthState =
      Authenticator.current().authenticationState.value,
    flags: ExperimentationCacheService.Flags = ExperimentationCacheService.getInstance()
      .currentFlags.value,
    currentProject: String? = service<CaicProjectService>().caicProjectId.value,
    userTierState: UserTierService.State =
      UserTierService.getInstance().currentState.value): String? =
    when {
      !Authenticator.AuthState.hasProfileInfo(authState) ->
        SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.loggedOut")
      // Checked after auth, so a logged-out user sees the logged-out message even when the flags
      // are not loaded.
      flags is ExperimentationCacheService.Flags.Defaults ->
        SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.flagsNotUpdated")
      FeatureFlagsService.getInstance().tierAwareOnboardingEnabled() -> {
        when (userTierState) {
          is UserTierService.State.Ready -> {
            if (currentProject.isNullOrBlank())
              SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.gcpProjectNotSelected")
            else null
          }
          is UserTierService.State.Error ->
            SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.userTierStateError")
          is UserTierService.State.LoadCodeAssistCall,
          is UserTierService.State.Unknown ->
            SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.userTierStateUnknown")
          is UserTierService.State.OnboardingCall,
          is UserTierService.State.UserInput ->
            SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.userTierStateOnboarding")
        }
      }
      // Reached only when tier-aware onboarding is off, which matches the project-only branch of
      // calculateCurrentState.
      currentProject.isNullOrBlank() ->
        SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.gcpProjectNotSelected")
      else -> null
    }
}
