package com.google.cloud.tools.intellij.hats

import com.google.cloud.tools.intellij.util.currentProject
import com.google.common.annotations.VisibleForTesting
import com.intellij.notification.Notification
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.project.Project
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.SortedSet
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Tracks user actions and prompts the user for a GCP experience survey using HaTS.
 *
 * When HaTS record action is invoked, the class decides if the user should be prompted for
 * feedback. Users are only prompted if all of the following are true:
 * - The next permitted survey time has passed
 * - Actions were recorded on at least three different days
 * - The user has opted in and tracking is enabled
 */
abstract class HatsActivationManagerBase {
  private val mutex: Mutex = Mutex()
  private val hatsSessionIndex: HatsSessionIndex = HatsSessionIndex()
  private val defaultDispatcher = Dispatchers.Default
  /**
   * ModalityState.any() lets this dispatcher run even while a modal dialog is open.
   */
  private val swingDispatcher =
    Dispatchers.EDT + ModalityState.any().asContextElement()

  /** The HaTS session index. */
  @Volatile
  var currentHatsSessionIndex: String

  /** The HaTS survey instance id. */
  @Volatile
  open lateinit var currentHatsSurveyInstanceId: String

  /** The trigger action name for HaTS analytics. */
  @Volatile
  var hatsTriggerActionName: String? = null
    private set

  init {
    // Keeps "unset" until the first survey session starts.
    currentHatsSessionIndex = "unset"
    hatsSessionIndex.restorePersistedIndex()
  }

  /**
   * Records the action in a background thread.
   *
   * Non-suspending functions should use this method to record user actions.
   * @param actionName the name of the action.
   * @param clock the clock to use for time calculations. The default implementation is best for most cases.
   */
  @JvmOverloads
  open fun recordActionInBackground(
    actionName: String,
    project: Project? = null,
    clock: Clock = Clock.systemUTC()
  ): Job {
    // The job is not tied to any caller's scope; the returned Job lets callers wait for it to
    // finish.
    return GlobalScope.launch(defaultDispatcher) {
      recordAction(actionName, project, clock)
    }
  }

    /**
     * Starts HaTS survey tracking. This is called before the user is presented with a HaTS survey.
     *
     * @param actionName The name of the action that triggered the HaTS survey.
     * @param currentHatsSessionIndex The HaTS session index.
     */
  abstract fun startHatsSurveyTracking(actionName: String, currentHatsSessionIndex: String)


  /**
   * Records the action.
   *
   * @param actionName the name of the action.
   * @param clock the clock to use for time calculations. The default implementation is best for most cases.
   */
  suspend fun recordAction(
    actionName: String,
    project: Project? = null,
    clock: Clock = Clock.systemUTC()
  ) {
    val currentTimestamp = Instant.now(clock)

    // The project is resolved before the throttling check, so the notification target is fixed at
    // the time of the action.
    val detectedIdeProject = project ?: withContext(swingDispatcher) {
      // Make sure this is collected on the Swing thread.
      currentProject
    }
    val shouldNotify = processAction(currentTimestamp)
    if (!shouldNotify) {
      return
    }

    hatsTriggerActionName = actionName

    // Ensure the notification is only ever shown on the main (AWT) thread
    withContext(swingDispatcher) {
      // A new session index is made before tracking starts, so tracking gets this survey's index
      // and not the previous one.
      startHatsSession()
      startHatsSurveyTracking(actionName, currentHatsSessionIndex)
      createSurveyNotification()
          .notify(detectedIdeProject)
    }
  }

  /**
   * The hats store associated with a single prompt.
   */
  abstract val hatsStore: HatsStoreBase

  /**
   * The mutex makes the read, update and write of the store's timestamps one step, so concurrent
   * background calls cannot both pass the checks and prompt twice, or drop a recorded day.
   */
  private suspend fun processAction(currentTimestamp: Instant): Boolean = mutex.withLock {
    // Keep track of actions so that we can throttle survey prompts.
    val latestActions = hatsStore.dailyActionTimestamps

    // Only record an action if the latest recorded one is more than a day old.
    if (isLatestActionMoreThanOneDayAgo(latestActions, currentTimestamp)) {
      latestActions.add(currentTimestamp)
      hatsStore.dailyActionTimestamps = latestActions
    }
    if (shouldPrompt(currentTimestamp, latestActions)) {
      hatsStore.nextSurveyPermittedTimestamp =
        currentTimestamp.plus(Duration.ofDays(INTERVAL_BETWEEN_SURVEYS_DAYS))
      // Clearing the timestamps means three new days must build up again after the 60-day wait.
      hatsStore.dailyActionTimestamps = sortedSetOf<Instant>()
      return@withLock true
    }
    return@withLock false
  }

  /** Determines if the plugin is able to track the target project's usage through an analytics platform*/
  abstract val isTrackingEnabled: Boolean

  private fun shouldPrompt(currentTimestamp: Instant, latestActions: SortedSet<Instant>): Boolean {
    // The check is strict: a timestamp equal to the next permitted time does not prompt.
    return currentTimestamp.isAfter(hatsStore.nextSurveyPermittedTimestamp) &&
      latestActions.size >= SURVEY_PROMPT_THRESHOLD &&
      hatsStore.isOptedIn &&
      isTrackingEnabled
  }

  companion object {
    private const val INTERVAL_BETWEEN_SURVEYS_DAYS = 60L
    private const val SURVEY_PROMPT_THRESHOLD = 3
  }

  private fun isLatestActionMoreThanOneDayAgo(latestActions: SortedSet<Instant>, currentTimestamp: Instant): Boolean {
    val oneDayAgo = currentTimestamp.minus(1L, ChronoUnit.DAYS)
    // A new day means more than 24 hours after the last kept timestamp, not a calendar day. For
    // example, after an action at 09:00, another at 08:00 the next day is not kept, but one at
    // 09:01 is.
    return latestActions.isEmpty() || latestActions.last().isBefore(oneDayAgo)
  }

  /** Creates the HaTS survey notification that will be shown to the user */
  @VisibleForTesting
  abstract fun createSurveyNotification(): Notification

  fun startHatsSession() {
    currentHatsSessionIndex = hatsSessionIndex.generateHatsSessionIndex()
    currentHatsSurveyInstanceId = UUID.randomUUID().toString()
  }
}
