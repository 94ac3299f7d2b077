// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationDisplayType.
package com.intellij.notification

enum class NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }
