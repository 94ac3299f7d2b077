/*
 * Declares the application service that loads and saves permission settings; getInstance looks it
 * up from the application, so an implementation must be registered there.
 */
package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/** Loads and stores [PermissionSettings]. */
interface PermissionPersistence {
  fun loadPermissionSettings(parent: PermissionSettings?, project: Project?): PermissionSettings

  fun storePermissionSettings(settings: PermissionSettings)

  fun clearCache()

  fun clearMemory()

  companion object {
    fun getInstance(): PermissionPersistence =
      ApplicationManager.getApplication().getService(PermissionPersistence::class.java)
  }
}
