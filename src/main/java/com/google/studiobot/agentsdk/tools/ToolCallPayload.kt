package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.Serializable

/** What a tool call shows in the timeline while it runs and once it is done. */
interface ToolCallPayload<T> {
  val args: T

  val icon: ToolIconEnum?
    get() = null

  /** The step's title while the call runs. */
  val runningDisplayText: String
    get() = ""

  /** The step's title once the call is done. */
  val completedDisplayText: String
    get() = ""

  /** A line under the title, or null. */
  val statusMessage: String?
    get() = null
}

/** A payload that shows the permission decisions taken for its call. */
interface PayloadWithPermission<T> : ToolCallPayload<T> {
  val permissions: List<PermissionRequestResult>

  fun copyWithNewPermission(newPermission: PermissionRequestResult): ToolCallPayload<T>

  /** The rationale of the latest decision, if it gave one. */
  override val statusMessage: String?
    get() = when (val decision = permissions.lastOrNull()?.decision) {
      is PermissionDecision.Approved -> decision.rationale
      is PermissionDecision.Denied -> decision.rationale
      else -> null
    }
}

/** A payload that names the files its call affects. */
interface PathProviderPayload {
  suspend fun getPaths(project: com.intellij.openapi.project.Project): List<java.io.File>
}

/** The outcome of a permission request, as a payload shows it. */
@Serializable data class PermissionRequestResult(val decision: PermissionDecision)
