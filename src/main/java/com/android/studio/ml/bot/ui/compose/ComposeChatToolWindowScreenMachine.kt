/*
 * Decides which screen the chat tool window shows, based on the onboarding state of each available
 * model provider. The init block merges every onboarder's state flow into one array and pairs each
 * array with the previous one. computeNewState sorts that change into a State case, and the
 * matching branch writes a NavDestination into _currentScreen, which the UI reads through
 * currentScreen. startAdditionalOnboarding and cancelAdditionalOnboarding write to the same flow
 * directly from user actions. The screen stays Ignore until the first merged state array arrives.
 */
package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.NavDestination.AdditionalOnboarder
import com.android.studio.ml.bot.ui.NavDestination.Ignore
import com.android.studio.ml.bot.ui.NavDestination.Onboarder
import com.android.studio.ml.bot.ui.NavDestination.Timeline
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowScreenMachine.State.AdditionalOnboardingComplete
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowScreenMachine.State.FirstModelOnboardingComplete
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowScreenMachine.State.NoOnboardedModel
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowScreenMachine.State.OnboardingStatesChangedOnTimeline
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowScreenMachine.State.UnexpectedTransition
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder.State.Companion.isComplete
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder.State.Incomplete
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.scan

class ComposeChatToolWindowScreenMachine(
  coroutineScope: CoroutineScope,
  private val availableModelProviders: List<ModelProvider>,
) {
  /**
   * Only this class writes the screen, from the init collector and the two onboarding methods; the
   * UI gets the read-only view below.
   */
  private val _currentScreen = MutableStateFlow<NavDestination>(Ignore)
  internal val currentScreen = _currentScreen.asStateFlow()
  private val logger = Logger.getInstance(ComposeChatToolWindowScreenMachine::class.java)

  init {
    // combine emits an array with one entry per provider, in list order, so index i always belongs
    // to provider i. The scan seed is all Incomplete, so a provider that is already complete at
    // startup counts as the first completion.
    combine(availableModelProviders.map { it.onboarder.state }) { it }
      .scan(Array<ModelOnboarder.State>(availableModelProviders.size) { Incomplete }) { previousStates, currentStates ->
        val previousScreen: NavDestination = _currentScreen.value
        when (val newState = computeNewState(previousStates, currentStates, previousScreen)) {
          NoOnboardedModel -> {
            // first() throws on an empty list, so this branch needs at least one provider.
            val firstModelProvider = availableModelProviders.first()
            logger.info(
              "No onboarding is complete;" +
                " showing the onboarder for the first available model provider: $firstModelProvider"
            )
            _currentScreen.value = Onboarder(firstModelProvider.onboarder)
          }

          is FirstModelOnboardingComplete -> {
            // automatically enter if this is the first complete model provider
            val modelProvider = newState.completed.modelProvider
            logger.info("A ModelProvider is onboarded; showing the timeline for $modelProvider")
            _currentScreen.value = Timeline(modelProvider)
          }

          is OnboardingStatesChangedOnTimeline -> {
            // as long as the user is already on the timeline, the user should stay on the timeline
            logger.debug(
              "currentStates changed, but the user is already on the timeline, staying on the same screen"
            )
            logger.debug("previousStates: $previousStates, currentStates: $currentStates")
            // Writing an equal value to a MutableStateFlow emits nothing, so collectors see no
            // change.
            _currentScreen.value = previousScreen
          }

          is AdditionalOnboardingComplete -> {
            // go to the new timeline if the user completed the new onboarder
            val modelProvider = newState.completed.modelProvider
            logger.debug("Additional onboarding finished; new model provider: $modelProvider")
            _currentScreen.value = Timeline(modelProvider)
          }

          is UnexpectedTransition -> {
            // unexpected case, stay on the same page, log this event for debugging
            logger.warn(
              "Unexpected transition," +
                " staying on previousScreen: $previousScreen;" +
                " previousStates: $previousStates;" +
                " currentStates: $currentStates"
            )
            _currentScreen.value = previousScreen
          }
        }
        // Returning currentStates makes it the previousStates of the next emission.
        currentStates
      }
      // start collection in place of coroutineScope.launch {}:
      .launchIn(coroutineScope)
  }

  internal fun startAdditionalOnboarding(timeline: Timeline, onboarder: ModelOnboarder) {
    _currentScreen.value = AdditionalOnboarder(onboarder)
  }

  /**
   * Reads each onboarder's live state.value, not the scanned arrays. It returns to the timeline of
   * the first complete provider in list order, otherwise to the first provider's onboarder.
   */
  internal fun cancelAdditionalOnboarding(screen: AdditionalOnboarder) {
    val firstAvailableModel: ModelProvider? =
      availableModelProviders.firstNotNullOfOrNull { modelProvider ->
        val onboardingState = modelProvider.onboarder.state.value
        if (onboardingState.isComplete()) onboardingState.modelProvider else null
      }
    _currentScreen.value =
      if (firstAvailableModel != null) Timeline(firstAvailableModel)
      else Onboarder(availableModelProviders.first().onboarder)
  }

  private fun computeNewState(
    previousStates: Array<ModelOnboarder.State>,
    currentStates: Array<ModelOnboarder.State>,
    previousScreen: NavDestination,
  ): State {
    // The checks run in order, so an earlier case wins. For example, previous [Complete,
    // Incomplete] and current [Complete, Complete] on AdditionalOnboarder give
    // AdditionalOnboardingComplete for the second provider. The same states on a Timeline screen
    // give OnboardingStatesChangedOnTimeline.
    val completed: ModelOnboarder.State.Complete? = currentStates.firstComplete()
    return when {
      completed == null -> NoOnboardedModel
      // Also taken on the first emission, because the seed array has no complete entry.
      previousStates.noneComplete() -> FirstModelOnboardingComplete(completed)
      // While the user is on a timeline, a newly completed provider does not move them to another
      // screen.
      previousScreen is Timeline -> OnboardingStatesChangedOnTimeline
      else -> {
        val newlyCompleted: ModelOnboarder.State.Complete? =
          findAdditionalOnboardedModelProvider(previousStates, currentStates)
        when {
          newlyCompleted != null -> AdditionalOnboardingComplete(newlyCompleted)
          else -> UnexpectedTransition
        }
      }
    }
  }

  // the first state that turned complete between the previous and the current states
  private fun findAdditionalOnboardedModelProvider(
    previousStates: Array<ModelOnboarder.State>,
    currentStates: Array<ModelOnboarder.State>,
  ): ModelOnboarder.State.Complete? =
    previousStates
      .asSequence()
      .zip(currentStates.asSequence())
      .firstNotNullOfOrNull { (previous, current) ->
        if (!previous.isComplete() && current.isComplete()) {
          current
        } else null
      }

  /**
   * These cases describe the kind of state change, not a screen; the init block maps each case to
   * a NavDestination.
   */
  sealed interface State {
    data object NoOnboardedModel : State

    data class FirstModelOnboardingComplete(val completed: ModelOnboarder.State.Complete) : State

    data object OnboardingStatesChangedOnTimeline : State

    data object UnexpectedTransition : State

    data class AdditionalOnboardingComplete(val completed: ModelOnboarder.State.Complete) : State
  }

  companion object {
    /**
     * This is true for an empty array, and also for the all-Incomplete seed.
     */
    fun Array<ModelOnboarder.State>.noneComplete() =
      all { !it.isComplete() }

    /**
     * Returns the first complete state in provider order, or null when none is complete.
     */
    fun Array<ModelOnboarder.State>.firstComplete() =
      firstNotNullOfOrNull {
          if (it.isComplete()) it else null
        }
  }
}
