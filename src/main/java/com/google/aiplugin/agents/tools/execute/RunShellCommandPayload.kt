/*
 * Holds one shell command tool call in serializable form: its arguments, run status, exit code,
 * output and approval history. The terminal connector and cancel callback are transient, so a
 * decoded payload gets their null defaults and isRestored true. getPaths finds the files a command
 * touches by parsing the command and, for git commands with captured output, that output too.
 * copyWithNewPermission appends each permission result and clears the explicit approval status, so
 * approvalStatus then follows the latest decision.
 */
package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.SafeCommandMatcher
import com.google.studiobot.agentsdk.permissions.ShellDialect
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.utils.resolveWorkDir
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import com.jediterm.terminal.TtyConnector
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("RunShellCommandPayload")
data class RunShellCommandPayload(
  override val args: RunShellCommandArgs,
  override val permissions: List<PermissionRequestResult> = emptyList(),
  val status: Status = Status.Unknown,
  val exitCode: String? = null,
  val exitCodeInfo: ExitCodeInfo? = null,
  val ranInSandbox: Boolean = false,
  val approvalRationale: String? = null,
  val startTimeMillis: Long = 0L,
  val output: String = "",
  val wasPersisted: Boolean = false,
  @Transient
  val ttyConnector: TtyConnector? = null,
  @Transient
  val cancelAction: (() -> Unit)? = null,
  @Transient
  private val _approvalStatus: UserApprovalProvider.ApprovalStatus? = null,
  @Transient
  val isRestored: Boolean = true,
) : PayloadWithPermission<RunShellCommandArgs>, PathProviderPayload {
  override val icon: ToolIconEnum = ToolIconEnum.SHELL

  override suspend fun getPaths(project: Project): List<File> {
    val shellDialect = ShellDialect.fromName(args.shell)
    // Both parsers get the same resolved directory, so relative paths in the command and in git
    // output resolve alike.
    val workDir = project.resolveWorkDir(args.directory)

    val affectedFiles =
      SafeCommandMatcher.findAllAffectedFiles(
          project,
          args.command,
          shellDialect,
          workDir
        )
        .toMutableList()

    // Only git output is scanned, and only once some output exists; for example, "  git status"
    // still matches after trimming.
    if (args.command.trim().startsWith("git") && output.isNotEmpty()) {
      val outputPaths =
        SafeCommandMatcher.extractPathsFromGitOutput(
          output,
          workDir
        )
      affectedFiles.addAll(outputPaths)
    }

    // A path named in both the command and the output is kept once, at its first position.
    return affectedFiles.distinct()
  }

  // Falls back to the decision of the most recent permission request when no explicit status is set.
  @Transient
  val approvalStatus: UserApprovalProvider.ApprovalStatus? = _approvalStatus
    get() = field ?: permissions.lastOrNull()?.decision?.toApprovalStatus()

  override val runningDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.runShellCommand.running", args.command)

  override val completedDisplayText: String
    get() =
      AgentsCoreBundle.message("sml.studiobot.agent.tool.runShellCommand.completed", args.command)

  override val statusMessage: String?
    get() = super<PayloadWithPermission>.statusMessage

  override fun copyWithNewPermission(
    newPermission: PermissionRequestResult
  ): ToolCallPayload<RunShellCommandArgs> {
    // The rationale is kept only for an Approved decision; any other decision sets it to null.
    return copy(
      permissions = permissions + newPermission,
      approvalRationale = (newPermission.decision as? PermissionDecision.Approved)?.rationale,
      _approvalStatus = null,
    )
  }
}
