package com.google.aiplugin.agents

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** Tells the user, outside the chat, that the agent is waiting for them. */
object AgentNotificationService {
  private const val GROUP_ID = "Gemini"
  private val waiting = ConcurrentHashMap<Project, Notification>()

  /** Shows that the agent waits for the user's input in [project], once until dismissed. */
  fun notifyWaitingForUserInput(project: Project) {
    val notification =
      NotificationGroupManager.getInstance()
        .getNotificationGroup(GROUP_ID)
        .createNotification("The agent is waiting for your input in the chat.", NotificationType.INFORMATION)
    if (waiting.putIfAbsent(project, notification) == null) notification.notify(project)
  }

  /** Takes the waiting notice of [project] away. */
  fun dismissWaitingForUserInput(project: Project) {
    waiting.remove(project)?.expire()
  }
}
