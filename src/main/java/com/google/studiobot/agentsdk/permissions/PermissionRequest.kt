package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project

/** An action the agent asks to take. */
interface PermissionRequest {
  /** A sentence telling the user what the agent wants. */
  fun displayName(): String

  /** The permissions whose states decide this request. */
  fun associatedPermissions(context: PermissionChecker.Context): List<Permission>

  /** The choices to show the user; [brief] when shown after another request's choices. */
  suspend fun getApprovalOptions(context: PermissionChecker.Context, brief: Boolean = false): ApprovalOptions

  /** What the user is shown and can choose for a request. */
  interface ApprovalOptions {
    val request: PermissionRequest
    val icon: ToolIconEnum
    val message: String
    val options: List<ApprovalOption>
  }

  /** One choice; [approve] stores what it implies and gives the decision. */
  interface ApprovalOption {
    val label: String
    val description: String
    val isDefault: Boolean

    suspend fun approve(): PermissionDecision
  }
}

/** Describes a request to the supervisor model. */
interface SupervisionRequest {
  suspend fun getPromptDescription(project: Project): String
}

/** The base of the project's permission requests. */
abstract class AbstractPermissionRequest : PermissionRequest {
  /** Why the supervisor asked the user instead of deciding; shown with the choices. */
  @Volatile var supervisionExplanation: String? = null

  /** Extra text telling the user why they are asked (again). */
  open suspend fun createRequestRationale(context: PermissionChecker.Context): String? = null

  open fun getSupervisionRequest(): SupervisionRequest? = null

  /** A short line telling what is being checked, shown while the check runs. */
  open fun briefDescription(): String = displayName()

  @get:JvmName("supervisionRequestOrNull")
  val supervisionRequest: SupervisionRequest?
    get() = getSupervisionRequest()

  protected suspend fun StringBuilder.appendRationale(context: PermissionChecker.Context) {
    createRequestRationale(context)?.let {
      append('\n')
      append(it)
    }
  }

  protected fun StringBuilder.appendSupervisionExplanation() {
    supervisionExplanation?.let {
      append("\n\nSupervisor: ")
      append(it)
    }
  }

  override fun toString(): String = displayName()

  /** The choices of a request of the project's own kinds. */
  interface ApprovalOptions : PermissionRequest.ApprovalOptions

  /** The choices for [request] of [permission]. */
  class ApprovalOptionsImpl(
    val project: Project,
    override val request: PermissionRequest,
    val permission: Permission,
    val checker: PermissionChecker,
    override val icon: ToolIconEnum,
    override val message: String,
    val openReference: ((String) -> Unit)? = null,
    override val options: List<PermissionRequest.ApprovalOption>,
  ) : ApprovalOptions {
    constructor(
      project: Project,
      request: PermissionRequest,
      permission: Permission,
      checker: PermissionChecker,
      icon: ToolIconEnum,
      description: String,
      options: List<PermissionRequest.ApprovalOption>,
    ) : this(project, request, permission, checker, icon, description, null, options)
  }

  class ApprovalOptionImpl(
    override val label: String,
    override val description: String,
    override val isDefault: Boolean = false,
    val onApprove: suspend () -> PermissionDecision,
  ) : PermissionRequest.ApprovalOption {
    override suspend fun approve(): PermissionDecision = onApprove()
  }
}
