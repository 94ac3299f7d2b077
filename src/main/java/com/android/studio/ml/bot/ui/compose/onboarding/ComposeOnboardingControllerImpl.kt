/*
 * Keeps a paged onboarding flow in sync with the current onboarding provider and the
 * authentication state, and exposes the result as a state flow. Each non-empty provider has all
 * its pages built up front and is published as Available at page 0. Any non-Authorized auth state
 * sends the user back to page 0. Navigation goes through goToPage, which clamps the target page
 * and calls onNavigateAway on the page being left. Leaving the last page marks onboarding as
 * completed. dispose cancels the scope that both collectors run in.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingControllerImpl.ComposeOnboardingState.Available
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingControllerImpl.ComposeOnboardingState.Unavailable
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ComposeOnboardingControllerImpl(
  private val project: Project,
  private val onboardingProviderFlow: StateFlow<OnboardingProvider?>,
  private val authenticator: Authenticator,
  defaultDispatcher: CoroutineDispatcher,
  private val edtDispatcher: CoroutineContext,
  @VisibleForTesting private val onResetListener: () -> Unit = {},
) : ComposeOnboardingController {
  internal val logger = Logger.getInstance(ComposeOnboardingControllerImpl::class.java)

  // SupervisorJob keeps a failure in one collector from cancelling the other collector or the EDT
  // launches.
  private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(javaClass.simpleName))

  // Stays Unavailable until a provider with at least one page is seen, so navigation calls before
  // then only log.
  private val _state: MutableStateFlow<ComposeOnboardingState> = MutableStateFlow(Unavailable)
  override val state: StateFlow<ComposeOnboardingState> = _state

  // Production wiring: the project's ActiveOnboardingProvider flow, the current Authenticator,
  // Default for collection and EDT for state publication.
  constructor(project: Project) : this(
    project,
    project.service<ActiveOnboardingProvider>().onboardingProvider,
    Authenticator.current(),
    Dispatchers.Default,
    Dispatchers.EDT
  )

  init {
    // onEach sits upstream of flowOn, so page creation in onNewOnboardingProvider runs on
    // defaultDispatcher.
    onboardingProviderFlow
      .onEach(::onNewOnboardingProvider)
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    authenticator.authenticationState
      .onEach { newAuthState ->
        // Any auth state other than Authorized restarts the onboarding from the first page.
        if (newAuthState !is Authenticator.AuthState.Authorized) {
          logger.info("Auth state ($newAuthState) changes require onboarding restart")
          // While Unavailable, goToPage returns early, so only onResetListener takes effect.
          resetToStart()
        }
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)
  }

  internal fun onNewOnboardingProvider(newOnboardingProvider: OnboardingProvider?) {
    // A null provider leaves the current state untouched rather than switching to Unavailable.
    if (newOnboardingProvider == null) {
      logger.debug("Onboarding provider no longer available")
      return
    }

    logger.debug("Onboarding provider has changed: $newOnboardingProvider")

    val newPageCount = newOnboardingProvider.pageCount

    if (newPageCount == 0) {
      _state.update { Unavailable }
      return
    }

    // Every page is built eagerly on the collecting thread before anything is published; a
    // provider reporting 3 pages gets createPage(0..2).
    val newPages = buildList(newPageCount) {
      for (index in 0..< newPageCount) {
        add(newOnboardingProvider.createPage(index, project))
      }
    }

    // The new state is published on edtDispatcher. The following resetToStart finds page 0 already
    // current, so it disposes nothing and only fires onResetListener.
    scope.launch(edtDispatcher) {
      logger.info("New onboarding has $newPageCount page(s):\n$newPages")
      _state.emit(Available(newPageCount, newPages, 0))
      resetToStart()
    }
  }

  override fun goForward() {
    val currentState = _state.value

    if (currentState !is Available) {
      logger.warn("Asked to go forward but the onboarding is not available")
      return
    }

    // Moving forward from the last page keeps currentPage unchanged and records completion through
    // the provider's onboarding state.
    if (currentState.currentPage == currentState.pages.lastIndex) {
      logger.info("User moved past the last page, disposing current page and setting onboarding completed")
      disposePage(currentState)
      onboardingProviderFlow.value?.onboardingState?.setUserHasCompletedOnboarding()
    }
    else {
      val newPage = currentState.currentPage + 1
      logger.info("Going forward one page to $newPage")
      goToPage(newPage)
    }
  }

  override fun goBack() {
    val currentState = _state.value
    if (currentState !is Available) {
      logger.warn("Asked to go back but the onboarding is not available")
      return
    }

    // From page 0 this gives -1, which goToPage clamps back to 0 without disposing the page.
    val newPage = currentState.currentPage - 1
    logger.info("Going back one page to $newPage")
    goToPage(newPage)
  }

  override fun resetToStart() {
    logger.info("Resetting onboarding to the first page")
    goToPage(0)
    onResetListener()
  }

  private fun goToPage(newPage: Int) {
    _state.update { oldState ->
      if (oldState !is Available) {
        logger.warn("Trying to go to page $newPage, but the onboarding is unavailable")
        // Non-local return exits goToPage and leaves the state unchanged.
        return
      }

      val pagesCount = oldState.pageCount

      // With 3 pages, a request for 5 becomes 2 and a request for -1 becomes 0.
      val sanitizedPage = if (newPage < 0) {
        logger.warn("Trying to go to a negative onboarding page: $newPage, forcing to 0")
        0
      } else if (newPage > oldState.pages.lastIndex) {
        logger.warn(
          "Trying to go past the last onboarding page: $newPage, forcing to ${pagesCount - 1}"
        )
        pagesCount - 1
      } else {
        newPage
      }

      // Having a different page number means we're navigating away from old page.
      if (sanitizedPage != oldState.currentPage) {
        // The page is disposed before the new index is stored, so the page being left is the one
        // at the old index.
        disposePage(oldState)
      }

      oldState.copy(currentPage = sanitizedPage)
    }
  }

  /**
   * Signals that we're navigating away from an old page.
   */
  private fun disposePage(currentState: Available) {
    // Skips the call when the index does not point at an existing page.
    if (currentState.pageCount <= 0 || currentState.currentPage > currentState.pages.lastIndex) {
      return
    }
    val oldPage = currentState.pages[currentState.currentPage]
    oldPage.onNavigateAway()
  }

  /**
   * Forces stateful onboarding Compose pages to reset their state.
   */
  override fun resetComposePages() {
    val state = _state.value
    if (state !is Available) {
      return
    }
    if (state.pageCount <= 0 || state.currentPage > state.pages.lastIndex) {
      return
    }
    logger.info("Resetting Compose pages state (if any)")
    // Resets every stateful page, not only the current one.
    state.pages.forEach { page ->
      if (page is StatefulOnboardingPage) {
        logger.info("Resetting state for page ${page::class.java.simpleName}...")
        page.reset()
      }
    }
  }

  override fun dispose() {
    // Stops both collectors and any pending EDT publication; the state keeps its last value.
    scope.cancel("Disposing")
  }

  // Available carries the page list and the zero-based current index; Unavailable means no
  // provider pages to show.
  sealed interface ComposeOnboardingState {
    data class Available(
      val pageCount: Int,
      val pages: List<OnboardingProvider.OnboardingPage>,
      val currentPage: Int,
    ) : ComposeOnboardingState

    object Unavailable : ComposeOnboardingState
  }
}
