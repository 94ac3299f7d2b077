package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.StubModel
import com.google.aiplugin.agents.permissions.controls.AdminPermissionSettings
import com.google.aiplugin.agents.permissions.controls.SettingGroups
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.studiobot.agentsdk.permissions.ShellDialect
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The permission gate of the old agent API's tools (Tool.kt), over the agent SDK's permission rules. */
class ToolPermissionTest {
  /** The user, who says no when asked. */
  private class RejectingUser : UserApprovalProvider {
    var asked = 0
    override val approvalStatus: ApprovalStatus = ApprovalStatus.AskForPermission()

    override suspend fun waitForApprovalDecision(): ApprovalStatus.Decision {
      asked++
      return ApprovalStatus.Rejected
    }
  }

  @Test
  fun toolActionsAreApprovedAskedOrRefused() {
    TestIde.withProject { project ->
      val user = RejectingUser()
      val shown = mutableListOf<ApprovalStatus>()
      // A new context per action, as each agent run has, so it reads the current settings.
      fun decide(command: String) = runBlocking {
        val toolContext = ToolContext.create(project, InvocationContext.create(project, "s3", StubModel()), user)
        toolContext.getAndWaitForPermission(SharedPermissions.EXECUTE_PERMISSION.request(command, ShellDialect.SH, null)) { shown += it }
      }

      // A safe command goes through without asking.
      assertEquals(ApprovalStatus.ManuallyApproved, decide("ls -la"))
      assertEquals(0, user.asked)

      // A risky one is shown as a question first, and the user's answer stands.
      assertEquals(ApprovalStatus.Rejected, decide("rm -rf build"))
      assertEquals(1, user.asked)
      assertTrue(shown.any { it is ApprovalStatus.AskForPermission }, "$shown")

      // What the administrator locks is refused without asking.
      val admin = AdminPermissionSettings.getInstance()
      try {
        admin.update(SettingGroups(lockedPermissions = mapOf(SharedPermissions.EXECUTE_PERMISSION.id to false)))
        assertEquals(ApprovalStatus.Rejected, decide("ls -la"))
        assertEquals(1, user.asked)
      } finally {
        admin.update(SettingGroups())
      }
    }
  }
}
