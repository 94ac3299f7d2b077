package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content.FunctionCallResponse
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.getArgKlass
import com.google.aiplugin.agents.tools.toPromptFunctionParamType
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import kotlin.reflect.full.primaryConstructor

/**
 * Gets a permission approval using the permissions system.
 *
 * This method is used to check if a permission request is approved or needs user interaction,
 * using the permissions model. It evaluates the request against the [PermissionChecker] to
 * determine the appropriate [UserApprovalProvider.ApprovalStatus].
 *
 * @param request the permission request to check, or null if no specific permission is required.
 * @return user approval status for the request. If no request is given, returns [AutoApproved].
 *   If the request is approved, returns [ManuallyApproved]; if it is denied or locked by the
 *   administrator, returns [Rejected]. If user interaction is required, returns
 *   [AskForPermission] with the missing approvals.
 */
internal suspend fun ToolContext.getPermissionApproval(
  request: PermissionRequest?
): UserApprovalProvider.ApprovalStatus {
  if (request == null) {
    // No permission is required, approve automatically.
    return UserApprovalProvider.ApprovalStatus.AutoApproved
  }

  // The same context is passed to getDecision and getMissingApprovals, so both calls evaluate the
  // request the same way.
  val checkContext = PermissionChecker.Context(project, permissions)
  return when (val decision = permissions.getDecision(checkContext, request)) {
    is PermissionDecision.Approved -> UserApprovalProvider.ApprovalStatus.ManuallyApproved
    is PermissionDecision.Denied -> UserApprovalProvider.ApprovalStatus.Rejected
    // LockedByAdministrator is a singleton, so it is matched without is. It maps to Rejected like
    // Denied, so the user is never asked to override it.
    PermissionDecision.LockedByAdministrator -> UserApprovalProvider.ApprovalStatus.Rejected
    is PermissionDecision.Ask -> {
      // Missing approvals are computed only on the Ask path, where the prompt needs to list them.
      val permission = permissions.getMissingApprovals(checkContext, request)
      // User interaction is required for this permission.
      UserApprovalProvider.ApprovalStatus.AskForPermission(permission)
    }
  }
}

/**
 * Gets a permission and waits for it to be approved or denied.
 *
 * This method determines the approval status to run the tool.
 * - If the permission model is enabled, it uses the [getPermissionApproval] method to get the
 *   approval status by evaluating the [request] against the [PermissionChecker].
 * - Otherwise, if [alreadyEnforced] is false, it uses the [userApprovalProvider] to get the
 *   approval status.
 *
 * It uses the [updateState] function to update the UI status:
 * - If the resolved approval status is a [UserApprovalProvider.ApprovalStatus.Decision] (i.e.,
 *   [ManuallyApproved], [AutoApproved], or [Rejected]), it is used as is.
 * - Otherwise, the [updateState] function is called with that status first. Then, it waits for
 *   the user's approval decision by calling [userApprovalProvider.waitForApprovalDecision].
 * - If there is no [userApprovalProvider] or the user's decision is null, it defaults to
 *   [UserApprovalProvider.ApprovalStatus.AutoApproved].
 *
 * @param request the permission request to approve.
 * @param alreadyEnforced whether the permission has already been enforced. If true, and the
 *   permission model is not enabled, the initial status is
 *   [UserApprovalProvider.ApprovalStatus.AutoApproved].
 * @param updateState a function to update the state in the UI.
 * @return the final [UserApprovalProvider.ApprovalStatus] of the permission request.
 */
internal suspend fun ToolContext.getAndWaitForPermission(
  request: PermissionRequest,
  alreadyEnforced: Boolean = false,
  updateState: (UserApprovalProvider.ApprovalStatus) -> Unit,
): UserApprovalProvider.ApprovalStatus {
  // With the permission model enabled, alreadyEnforced is ignored and the request is always
  // checked against the permission rules.
  val initialStatus =
    if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
      getPermissionApproval(request)
    } else {
      if (alreadyEnforced) {
        // The caller has already enforced this permission, so the provider is not consulted and
        // nothing is shown to the user.
        UserApprovalProvider.ApprovalStatus.AutoApproved
      } else {
        // Without a userApprovalProvider there is no one to ask, so the call is auto-approved.
        userApprovalProvider?.approvalStatus ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }
    }
  // A non-final status such as AskForPermission can be overridden by a final decision the provider
  // already holds, so the user is not prompted again. The provider's status is used only when it
  // is a Decision; otherwise the initial status stands.
  val resolvedInitialStatus =
    if (initialStatus is UserApprovalProvider.ApprovalStatus.Decision) {
      initialStatus
    } else {
      userApprovalProvider?.approvalStatus?.takeIf {
        it is UserApprovalProvider.ApprovalStatus.Decision
      } ?: initialStatus
    }

  // The UI must see the pending status before the coroutine suspends in waitForApprovalDecision,
  // or no prompt would be visible while waiting.
  updateState(resolvedInitialStatus)

  return when (resolvedInitialStatus) {
    is UserApprovalProvider.ApprovalStatus.Decision -> {
      updateState(resolvedInitialStatus)
      resolvedInitialStatus
    }
    else -> {
      // No decision yet: wait for the user to decide.
      val decision =
        userApprovalProvider?.waitForApprovalDecision()
          ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      // The UI is updated a second time so it shows the final decision rather than the pending
      // request.
      updateState(decision)
      decision
    }
  }
}

/**
 * Constructs a descriptive string for this tool.
 *
 * The level of detail included in the description can be controlled using the boolean flags.
 * By default, `brief` is `false` (meaning `includeDescription`, `includeInstructions`,
 * `includeArguments`, `includeReturnValue`, and `includeExamples` will be `true` unless
 * overridden).
 *
 * @param brief If true, the optional sections default to excluded, leaving only the summary.
 * @param includeName If true, the tool's name (and a colon) is prefixed to the description.
 * @param includeDescription If true, the tool's detailed description is included.
 * @param includeInstructions If true, any instructions for the tool are included.
 * @param includeArguments If true, details about the tool's arguments are included.
 * @param includeReturnValue If true, details about the value returned by the tool are included.
 * @param includeExamples If true, usage examples for the tool are included.
 * @return A string describing the tool according to the specified flags.
 */
internal fun Tool<*>.describe(
  brief: Boolean = false,
  includeName: Boolean = false,
  includeDescription: Boolean = !brief,
  includeInstructions: Boolean = !brief,
  includeArguments: Boolean = !brief,
  includeReturnValue: Boolean = !brief,
  includeExamples: Boolean = !brief,
): String {
  val buffer = StringBuilder()

  if (includeName) {
    buffer.append("$name: ")
  }

  val tool = toolDescription
  val description = tool.description()
  val summary = tool.summary()
  val instructions = tool.instructions()

  // The summary is written even when brief is true, so the result is never just the name.
  buffer.append(summary).append('\n')

  // Blank sections are skipped so the output has no empty paragraphs.
  if (includeDescription && description.isNotBlank()) {
    buffer.append('\n').append(description).append('\n')
  }

  if (includeInstructions && instructions.isNotBlank()) {
    buffer.append('\n').append(instructions).append('\n')
  }

  // The argument list comes from the primary constructor of the argument class, in declaration
  // order.
  if (includeArguments) {
    val descriptors = toolArguments
    val klass = getArgKlass(this)
    val params = klass.primaryConstructor?.parameters
    // The Arguments header is written only when annotations exist and the constructor has at least
    // one parameter. A tool with no arguments gets no header.
    if (descriptors != null && params != null && params.isNotEmpty()) {
      buffer.append("\nArguments:").append('\n')

      params.forEach { param ->
        val argument =
          descriptors[param]
            ?: error("Missing @ToolArgument annotation on parameter ${param.name} in tool $name")

        val typeName = param.type.toPromptFunctionParamType().getName()

        // A description returned by getToolArgument for the parameter name takes precedence over
        // the annotation's. A null name falls back to the annotation.
        val paramDescription =
          param.name?.let { name -> getToolArgument(name)?.description() ?: argument.description() }
            ?: argument.description()

        // Each argument becomes one bullet line of the form "* name (type): description".
        buffer.append("* ${param.name} ($typeName): $paramDescription").append('\n')
      }
    }
  }

  if (includeReturnValue) {
    val result = toolResult
    // Tools without a toolResult get no Returns section.
    if (result != null) {
      buffer.append("\nReturns:").append('\n')
      buffer.append(result.description()).append('\n')
    }
  }

  if (includeExamples) {
    val examples = tool.examples()

    if (examples.isNotEmpty()) {
      // The header is plural only for two or more examples. A single example is written as
      // "Example:" with one bullet.
      if (examples.size > 1) {
        buffer.append("\nExamples:").append('\n')
        examples.forEach { buffer.append("* $it").append('\n') }
      } else {
        buffer.append("\nExample:\n* ${examples[0]}").append('\n')
      }
    }
  }

  // The trim removes the trailing newline. For example, brief = true with includeName = true and
  // summary "Reads a file" gives "read_file: Reads a file".
  return buffer.toString().trim()
}

/**
 * This when is exhaustive over the enum, so adding a ToolExecutionStatus constant fails to compile
 * until it is mapped here.
 */
fun ToolExecutionStatus.toFunctionCallResponseStatus(): FunctionCallResponse.Status =
  when (this) {
    ToolExecutionStatus.OK -> FunctionCallResponse.Status.OK
    ToolExecutionStatus.ERROR_OCCURRED -> FunctionCallResponse.Status.ERROR_OCCURRED
    ToolExecutionStatus.ERR_FILE_NOT_FOUND -> FunctionCallResponse.Status.ERR_FILE_NOT_FOUND
    ToolExecutionStatus.ERR_FILE_INACCESSIBLE -> FunctionCallResponse.Status.ERR_FILE_INACCESSIBLE
    ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT ->
      FunctionCallResponse.Status.ERR_FILE_NOT_IN_PROJECT
    ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
      FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
    ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE ->
      FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_GIT_IGNORE
    ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT ->
      FunctionCallResponse.Status.ERR_FILE_CRITIC_TIMED_OUT
    ToolExecutionStatus.ERR_FILE_IS_DIRECTORY -> FunctionCallResponse.Status.ERR_FILE_IS_DIRECTORY
    ToolExecutionStatus.ERR_INVALID_LINE_RANGE -> FunctionCallResponse.Status.ERR_INVALID_LINE_RANGE
    ToolExecutionStatus.ERR_IO_EXCEPTION -> FunctionCallResponse.Status.ERR_IO_EXCEPTION
    ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
      FunctionCallResponse.Status.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
    ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
      FunctionCallResponse.Status.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT
    ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL ->
      FunctionCallResponse.Status.ERR_USER_REJECTED_PROPOSAL
    ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE ->
      FunctionCallResponse.Status.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE
    ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY ->
      FunctionCallResponse.Status.BUILD_FINISHED_SUCCESSFULLY
    ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS ->
      FunctionCallResponse.Status.BUILD_FINISHED_WITH_ERRORS
    ToolExecutionStatus.BUILD_TASK_NOT_FOUND -> FunctionCallResponse.Status.BUILD_TASK_NOT_FOUND
    ToolExecutionStatus.BUILD_FAILED -> FunctionCallResponse.Status.BUILD_FAILED
    ToolExecutionStatus.BUILD_INTERRUPTED -> FunctionCallResponse.Status.BUILD_INTERRUPTED
    ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID -> FunctionCallResponse.Status.GRADLE_ERR_NOT_ANDROID
    ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND ->
      FunctionCallResponse.Status.GRADLE_ERR_MODULE_NOT_FOUND
    ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND ->
      FunctionCallResponse.Status.GRADLE_ERR_ARTIFACT_NOT_FOUND
    ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND ->
      FunctionCallResponse.Status.GRADLE_ERR_VARIANT_NOT_FOUND
    ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT ->
      FunctionCallResponse.Status.GRADLE_ERR_WRONG_ARTIFACT
    ToolExecutionStatus.GRADLE_ERR_MISSING_DATA ->
      FunctionCallResponse.Status.GRADLE_ERR_MISSING_DATA
    ToolExecutionStatus.GRADLE_ERR_NO_MODULES -> FunctionCallResponse.Status.GRADLE_ERR_NO_MODULES
    ToolExecutionStatus.MALFORMATTED_TOOL_CALL ->
      FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL
    ToolExecutionStatus.INVALID_ARGUMENTS -> FunctionCallResponse.Status.INVALID_ARGUMENTS
    ToolExecutionStatus.INVALID_URL -> FunctionCallResponse.Status.INVALID_URL
  }

/**
 * This must stay the exact inverse of toFunctionCallResponseStatus, so a status converted both
 * ways returns unchanged.
 */
fun FunctionCallResponse.Status.toToolExecutionStatus(): ToolExecutionStatus =
  when (this) {
    FunctionCallResponse.Status.OK -> ToolExecutionStatus.OK
    FunctionCallResponse.Status.ERROR_OCCURRED -> ToolExecutionStatus.ERROR_OCCURRED
    FunctionCallResponse.Status.ERR_FILE_NOT_FOUND -> ToolExecutionStatus.ERR_FILE_NOT_FOUND
    FunctionCallResponse.Status.ERR_FILE_INACCESSIBLE -> ToolExecutionStatus.ERR_FILE_INACCESSIBLE
    FunctionCallResponse.Status.ERR_FILE_NOT_IN_PROJECT ->
      ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT
    FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
      ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
    FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_GIT_IGNORE ->
      ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE
    FunctionCallResponse.Status.ERR_FILE_CRITIC_TIMED_OUT ->
      ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT
    FunctionCallResponse.Status.ERR_FILE_IS_DIRECTORY -> ToolExecutionStatus.ERR_FILE_IS_DIRECTORY
    FunctionCallResponse.Status.ERR_INVALID_LINE_RANGE -> ToolExecutionStatus.ERR_INVALID_LINE_RANGE
    FunctionCallResponse.Status.ERR_IO_EXCEPTION -> ToolExecutionStatus.ERR_IO_EXCEPTION
    FunctionCallResponse.Status.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
      ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
    FunctionCallResponse.Status.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
      ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT
    FunctionCallResponse.Status.ERR_USER_REJECTED_PROPOSAL ->
      ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
    FunctionCallResponse.Status.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE ->
      ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE
    FunctionCallResponse.Status.BUILD_FINISHED_SUCCESSFULLY ->
      ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY
    FunctionCallResponse.Status.BUILD_FINISHED_WITH_ERRORS ->
      ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS
    FunctionCallResponse.Status.BUILD_TASK_NOT_FOUND -> ToolExecutionStatus.BUILD_TASK_NOT_FOUND
    FunctionCallResponse.Status.BUILD_FAILED -> ToolExecutionStatus.BUILD_FAILED
    FunctionCallResponse.Status.BUILD_INTERRUPTED -> ToolExecutionStatus.BUILD_INTERRUPTED
    // Branches match by constant, so their order here differs from the forward mapping without any
    // effect.
    FunctionCallResponse.Status.GRADLE_ERR_NO_MODULES -> ToolExecutionStatus.GRADLE_ERR_NO_MODULES
    FunctionCallResponse.Status.GRADLE_ERR_NOT_ANDROID -> ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID
    FunctionCallResponse.Status.GRADLE_ERR_MODULE_NOT_FOUND ->
      ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND
    FunctionCallResponse.Status.GRADLE_ERR_ARTIFACT_NOT_FOUND ->
      ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND
    FunctionCallResponse.Status.GRADLE_ERR_VARIANT_NOT_FOUND ->
      ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND
    FunctionCallResponse.Status.GRADLE_ERR_WRONG_ARTIFACT ->
      ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT
    FunctionCallResponse.Status.GRADLE_ERR_MISSING_DATA ->
      ToolExecutionStatus.GRADLE_ERR_MISSING_DATA
    FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL ->
      ToolExecutionStatus.MALFORMATTED_TOOL_CALL
    FunctionCallResponse.Status.INVALID_ARGUMENTS -> ToolExecutionStatus.INVALID_ARGUMENTS
    FunctionCallResponse.Status.INVALID_URL -> ToolExecutionStatus.INVALID_URL
  }
