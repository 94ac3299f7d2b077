/*
 * Posts the plug-in's warning and error notifications through the group GROUP_ID, with no project
 * attached (notify(null)).
 */
package com.google.tools.intellij.aiplugin.notification

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The plug-in's notifications (group "com.google.tools.intellij.aiplugin"). */
@Service(Service.Level.APP)
class AiPluginNotificationService {
  /** Tells the user no cloud project is selected, with an action to select one. */
  fun notifyProjectSelection() {
    // The warning carries one action: it opens the cloud project picker for the project the click
    // came from, then expires the notification so the action can't run twice.
    NotificationGroupManager.getInstance()
      .getNotificationGroup(GROUP_ID)
      .createNotification(SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.gcpProjectNotSelected"), NotificationType.WARNING)
      .addAction(NotificationAction.create(SmlIjBundle.message("aiplugin.onboarding.gcpProject.select")) { e, notification ->
        SelectGcpProjectAction.selectGcpProject(e.project)
        notification.expire()
      })
      .notify(null)
  }

  /** Shows [modelError] (a transform's, or another editor feature's, of [errorSource]) as an error notification. */
  fun notifyErrorInEditor(modelError: ModelError?, errorSource: ErrorHandler.ErrorSource) {
    // A null error falls back to a generic one, so a notification is still shown.
    val error = modelError ?: ModelError.Generic(null)
    // The title and message come from the error itself.
    NotificationGroupManager.getInstance()
      .getNotificationGroup(GROUP_ID)
      .createNotification(error.title, error.message, NotificationType.ERROR)
      .notify(null)
  }

  companion object {
    /**
     * The survey notification uses this same group ID, so both kinds of notification appear in one
     * group.
     */
    const val GROUP_ID = "com.google.tools.intellij.aiplugin"

    @JvmStatic fun getInstance(): AiPluginNotificationService = service()
  }
}
