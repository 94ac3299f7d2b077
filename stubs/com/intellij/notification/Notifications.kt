// Stand-in for the IntelliJ Platform's com.intellij.notification.Notifications: notifications go out on TOPIC
// (the stand-in IDE's window shows them) and are kept for reading back.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

interface Notifications {
  fun notify(notification: Notification)

  object Bus {
    /** Every notification sent, newest last. */
    val sent = CopyOnWriteArrayList<Pair<Notification, Project?>>()

    @JvmStatic fun notify(notification: Notification) = notify(notification, null)

    @JvmStatic fun notify(notification: Notification, project: Project?) {
      sent += notification to project
      ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).notify(notification)
    }
  }

  companion object {
    @JvmField val TOPIC: Topic<Notifications> = Topic("Notifications", Notifications::class.java)
  }
}
