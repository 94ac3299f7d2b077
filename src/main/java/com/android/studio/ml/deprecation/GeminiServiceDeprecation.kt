package com.android.studio.ml.deprecation

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

/** Whether a feature may still use the assistant's service, by the service's deprecation policy. */
@Service(Service.Level.APP)
class GeminiServiceDeprecation {
  /**
   * True while the service is supported (also while deprecated: [retryForScheduledSunset] lets a
   * feature go on until the sunset); when it is not, optionally tells the user why.
   */
  fun checkWithinSlo(showNotification: Boolean, retryForScheduledSunset: Boolean = false): Boolean {
    val policy = GeminiApiStatusProvider.getInstance().currentDeprecationPolicy
    val within =
      when (policy.status) {
        DeprecationPolicy.DeprecationStatus.SUPPORTED -> true
        DeprecationPolicy.DeprecationStatus.DEPRECATED -> retryForScheduledSunset
        DeprecationPolicy.DeprecationStatus.UNSUPPORTED -> false
      }
    if (!within && showNotification) {
      val text = listOfNotNull(policy.header ?: "This version no longer supports Gemini.", policy.moreInfoUrl).joinToString(" ")
      Notification("Gemini", text, NotificationType.WARNING).notify(null)
    }
    return within
  }

  companion object {
    @JvmStatic fun getInstance(): GeminiServiceDeprecation = ApplicationManager.getApplication().getService(GeminiServiceDeprecation::class.java)
  }
}
