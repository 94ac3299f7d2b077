package com.android.studio.ml

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.awt.Point
import java.util.concurrent.ConcurrentHashMap

/**
 * Where the chat tool window's parts are, for tooltips of push notifications to point at: each part's
 * point, measured from the tool window's bottom-right corner.
 */
@Service(Service.Level.PROJECT)
class StudioPushNotificationTooltipCoordinateRegistry {
  private val coordinates = ConcurrentHashMap<Position, Point>()

  fun registerCoordinates(position: Position, point: Point) {
    coordinates[position] = point
  }

  companion object {
    fun getInstance(project: Project): StudioPushNotificationTooltipCoordinateRegistry =
      project.getService(StudioPushNotificationTooltipCoordinateRegistry::class.java)
  }
}
