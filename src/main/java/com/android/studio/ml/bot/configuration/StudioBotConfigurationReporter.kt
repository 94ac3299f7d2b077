/*
 * Logs the app settings to metrics as a configuration event built from onboarding, code completion
 * and context sharing mode. The collection runs in the service's coroutine scope. startIfNeeded
 * sets it up once per application, and every later call returns straight away.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.combineStateIn
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import java.util.concurrent.atomic.AtomicBoolean

@Service(Service.Level.APP)
internal class StudioBotConfigurationReporter(private val coroutineScope: CoroutineScope) {
  /**
   * getAndSet flips this flag atomically, so repeated or concurrent callers start at most one
   * collection.
   */
  private val started = AtomicBoolean(false)

  private fun emit(
    isOnboardingCompleted: Boolean,
    isCodeCompletionEnabled: Boolean,
    isContextSharingEnabled: Boolean,
  ) {
    MetricsReporter.getInstance()
      .logConfigurationEvent(
        ConfigurationEvent(
          isOnboardingCompleted = isOnboardingCompleted,
          isCodeCompletionEnabled = isCodeCompletionEnabled,
          isContextSharingEnabled = isContextSharingEnabled,
        )
      )
  }

  fun startIfNeeded() {
    if (started.getAndSet(true)) return

    val appSettings = StudioBotAppSettings.getInstance()
    // Only AlwaysShare counts as enabled here, so AskPerProject reports false even for projects
    // that opted in, unlike isContextSharingEnabled.
    combineStateIn(
        coroutineScope = coroutineScope,
        appSettings.isOnboardingCompleted,
        appSettings.isCodeCompletionEnabled,
        appSettings.contextSharingMode,
      ) { isOnboardingCompleted, isCodeCompletionEnabled, contextSharingMode ->
        emit(
          isOnboardingCompleted = isOnboardingCompleted,
          isCodeCompletionEnabled = isCodeCompletionEnabled,
          isContextSharingEnabled = contextSharingMode == ContextSharingMode.AlwaysShare,
        )
      }
      .launchIn(coroutineScope)
  }
}
