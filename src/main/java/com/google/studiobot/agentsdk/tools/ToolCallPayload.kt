package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.Serializable

/** What a tool call shows in the timeline while it runs and once it is done. */
interface ToolCallPayload<T> {
  val args: T

  val icon: ToolIconEnum?
    get() = null
}

/** A payload that shows the permission decisions taken for its call. */
interface PayloadWithPermission {
  val permissions: List<PermissionRequestResult>

  fun copyWithNewPermission(newPermission: PermissionRequestResult): ToolCallPayload<*>
}

/** The outcome of a permission request, as a payload shows it. */
@Serializable data class PermissionRequestResult(val decision: PermissionDecision)
