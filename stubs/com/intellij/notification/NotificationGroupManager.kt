// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationGroupManager: the notification groups
// plugin.xml registers (<notificationGroup id=... displayType=...>).
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

@Service(Service.Level.APP)
class NotificationGroupManager {
  private val groups: Map<String, NotificationGroup> by lazy {
    standin.ide.StandInIde.application().pluginXml.extensions("com.intellij.notificationGroup").mapNotNull { ext ->
      val id = ext.attr("id") ?: return@mapNotNull null
      id to NotificationGroup(id, runCatching { NotificationDisplayType.valueOf(ext.attr("displayType") ?: "BALLOON") }.getOrDefault(NotificationDisplayType.BALLOON))
    }.toMap()
  }

  /** The registered group; as on the platform, an id that plugin.xml does not register is a fault. */
  fun getNotificationGroup(groupId: String): NotificationGroup =
    groups[groupId] ?: throw IllegalStateException("Notification group '$groupId' is not registered in plugin.xml")

  fun isGroupRegistered(groupId: String): Boolean = groupId in groups

  companion object {
    @JvmStatic fun getInstance(): NotificationGroupManager = ApplicationManager.getApplication().getService(NotificationGroupManager::class.java)
  }
}
