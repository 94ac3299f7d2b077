package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum

/**
 * Something the agent may be allowed to do. Its stored [PermissionState] (or [defaultState])
 * decides requests through [match]. Permissions are equal when their ids are.
 */
abstract class Permission(
  val id: String,
  val displayName: String,
  val hint: String,
  val icon: ToolIconEnum,
) {
  abstract val defaultState: PermissionState

  /** The decision [state] gives for [request], or null if this permission does not decide it. */
  abstract suspend fun match(
    context: PermissionChecker.Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision?

  override fun equals(other: Any?): Boolean = other is Permission && other.id == id

  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String = "Permission($id)"
}
