package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.InvocationContext
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.intellij.openapi.project.Project

/** What a tool call runs with: the project, the agent run's context and who approves actions. */
data class ToolContext(
  val project: Project,
  val invocationContext: InvocationContext,
  val userApprovalProvider: UserApprovalProvider? = null,
) {
  val permissions: PermissionChecker
    get() = invocationContext.permissions

  companion object {
    fun create(
      project: Project,
      invocationContext: InvocationContext,
      userApprovalProvider: UserApprovalProvider? = null,
    ): ToolContext = ToolContext(project, invocationContext, userApprovalProvider)
  }
}
