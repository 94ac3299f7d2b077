// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.MessageType.
package com.intellij.openapi.ui

import com.intellij.notification.NotificationType

/**
 * Holds no icon or colors, unlike the platform's MessageType.
 */
class MessageType private constructor(val name: String, val notificationType: NotificationType) {
  override fun toString() = name

  fun toNotificationType(): NotificationType = notificationType

  companion object {
    @JvmField val INFO = MessageType("INFO", NotificationType.INFORMATION)
    @JvmField val WARNING = MessageType("WARNING", NotificationType.WARNING)
    @JvmField val ERROR = MessageType("ERROR", NotificationType.ERROR)
  }
}
