/*
 * Checks which failing check the inline-completion status bar widget reports when several fail.
 * The widget comes from the factory registered at the statusBarWidgetFactory extension point under
 * the id smlCompletionWidgetFactory. Each step changes an app setting or the Gemini API
 * deprecation policy, asks the widget to refresh, and polls its tooltip. The finally block resets
 * the policy to SUPPORTED, turns completion off and disposes the widget.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde

class SmlInlineCompletionStatusBarWidgetTest {
  /**
   * Returns the tooltip text after its first ": ". A tooltip without one is returned whole.
   */
  private fun StatusBarWidget.status(): String = (presentation as StatusBarWidget.IconPresentation).tooltipText!!.substringAfter(": ")

  private fun SmlInlineCompletionStatusBarWidgetFactory.Widget.awaitStatus(expected: String) = runBlocking {
    refreshStatus("test")
    // The timeout is caught so that assertEquals, rather than the timeout, reports a status that
    // never arrived.
    runCatching { withTimeout(30_000) { while (status() != expected) delay(20) } }
    assertEquals(expected, status())
  }

  @Test
  fun `the completion widget tells the first check that fails, in order`() {
    TestIde.withProject { project ->
      val factory =
        ExtensionPointName.create<StatusBarWidgetFactory>("com.intellij.statusBarWidgetFactory").extensionList
          .single { it.id == "smlCompletionWidgetFactory" }
      val widget = factory.createWidget(project) as SmlInlineCompletionStatusBarWidgetFactory.Widget
      val settings = StudioBotAppSettings.getInstance()
      val api = GeminiApiStatusProvider.getInstance()
      try {
        settings.setContextSharingMode(ContextSharingMode.NeverShare)
        settings.setIsCodeCompletionEnabled(false)
        // With both context sharing and completion off, the context-sharing status is reported, so
        // that check comes first.
        widget.awaitStatus(CompletionStatus.ContextSharingDisabled.detailedStatus)

        // An unsupported service overrides every other check.
        api.updatePolicy(DeprecationPolicy(DeprecationPolicy.DeprecationStatus.UNSUPPORTED, "Update to keep using completions", null))
        widget.awaitStatus("Update to keep using completions")
        api.updatePolicy(DeprecationPolicy(DeprecationPolicy.DeprecationStatus.SUPPORTED))

        settings.setContextSharingMode(ContextSharingMode.AlwaysShare)
        // Once sharing is allowed, the completion setting is the first check that still fails.
        widget.awaitStatus(CompletionStatus.CodeCompletionDisabled.detailedStatus)

        // No provider offers a completion model until the user signs in to one.
        settings.setIsCodeCompletionEnabled(true)
        widget.awaitStatus(CompletionStatus.NotLoggedIn.detailedStatus)
      } finally {
        api.updatePolicy(DeprecationPolicy(DeprecationPolicy.DeprecationStatus.SUPPORTED))
        settings.setIsCodeCompletionEnabled(false)
        Disposer.dispose(widget)
      }
    }
  }
}
