package com.google.aiplugin.agents.permissions.controls

/**
 * The agent permission settings an administrator sets: ids of agent modes users may not choose,
 * and permissions locked to allowed (true) or forbidden (false).
 */
data class SettingGroups(
  val disallowedAgentModes: Set<String> = emptySet(),
  val lockedPermissions: Map<String, Boolean> = emptyMap(),
)
