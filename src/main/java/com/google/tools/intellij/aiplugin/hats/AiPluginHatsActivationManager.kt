package com.google.tools.intellij.aiplugin.hats

import com.android.studio.ml.FeedbackSubmitter
import com.google.cloud.tools.intellij.hats.HatsActivationManagerBase
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * The code-assist plug-in's survey prompt: after the assistant was used on three different days, at
 * most every 60 days, a notification asks the user to take a short survey (the feedback dialog);
 * only while the user has opted in to usage data and not out of surveys.
 */
@Service(Service.Level.APP)
class AiPluginHatsActivationManager : HatsActivationManagerBase() {
  override lateinit var currentHatsSurveyInstanceId: String

  override val hatsStore: AiPluginHatsStore
    get() = service()

  override val isTrackingEnabled: Boolean
    get() = UsageTrackerService.getInstance().isTrackingEnabled

  override fun startHatsSurveyTracking(actionName: String, currentHatsSessionIndex: String) {
    UsageTrackerService.getInstance().track("hats.survey.offered", mapOf("action" to actionName, "session" to currentHatsSessionIndex))
  }

  override fun createSurveyNotification(): Notification =
    Notification(AiPluginNotificationService.GROUP_ID, "Help improve the assistant", "Would you take a short survey about your experience?", NotificationType.INFORMATION)
      .addAction(NotificationAction.create("Take Survey") { _, notification ->
        notification.expire()
        FeedbackSubmitter.getInstance().showFeedbackDialog("[survey ${currentHatsSessionIndex}]")
      })
      .addAction(NotificationAction.create("Don't Ask Again") { _, notification ->
        notification.expire()
        hatsStore.isOptedIn = false
      })

  companion object {
    @JvmStatic fun getInstance(): AiPluginHatsActivationManager = service()
  }
}
