// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationGroup: a registered kind of notification.
package com.intellij.notification

class NotificationGroup(val displayId: String, val displayType: NotificationDisplayType) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, "", content, type)

  fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(displayId, title, content, type)
}
