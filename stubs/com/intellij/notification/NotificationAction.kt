// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationAction: an action of a notification.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import java.util.function.BiConsumer

abstract class NotificationAction(text: String?) : DumbAwareAction(text) {
  /** The notification this action is shown on, set by whoever shows it. */
  var notification: Notification? = null

  /**
   * This does nothing while notification is unset. The platform's NotificationAction takes the
   * notification from the event's data context instead.
   */
  override fun actionPerformed(e: AnActionEvent) {
    notification?.let { actionPerformed(e, it) }
  }

  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

  companion object {
    @JvmStatic fun create(text: String, performAction: BiConsumer<in AnActionEvent, in Notification>): NotificationAction =
      object : NotificationAction(text) {
        override fun actionPerformed(e: AnActionEvent, notification: Notification) = performAction.accept(e, notification)
      }

    @JvmStatic fun createSimple(text: String, performAction: Runnable): NotificationAction =
      object : NotificationAction(text) {
        override fun actionPerformed(e: AnActionEvent, notification: Notification) = performAction.run()
      }

    @JvmStatic fun createSimpleExpiring(text: String, performAction: Runnable): NotificationAction =
      object : NotificationAction(text) {
        override fun actionPerformed(e: AnActionEvent, notification: Notification) {
          notification.expire()
          performAction.run()
        }
      }
  }
}
