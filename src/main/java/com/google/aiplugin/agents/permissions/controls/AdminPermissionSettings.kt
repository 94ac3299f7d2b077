package com.google.aiplugin.agents.permissions.controls

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The administrator's agent permission settings in force (none unless an administrator sets them). */
class AdminPermissionSettings {
  private val settings = MutableStateFlow(SettingGroups())

  val permissionSettings: StateFlow<SettingGroups> = settings

  /** Applies settings an administrator's policy delivers. */
  fun update(groups: SettingGroups) {
    settings.value = groups
  }

  companion object {
    fun getInstance(): AdminPermissionSettings =
      ApplicationManager.getApplication().getService(AdminPermissionSettings::class.java)
  }
}
