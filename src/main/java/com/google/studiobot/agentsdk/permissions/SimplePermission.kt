/*
 * A permission that either resolves from a stored decision or asks the user to choose among four
 * options. match answers only a SimplePermissionRequest whose permission equals this instance,
 * returning the decision carried by a SimplePermissionState. request() creates that request, and
 * getApprovalOptions builds its prompt text and choices. The "Always" and "Never" choices write a
 * new state through the checker before returning, and that stored state is what match reads on
 * later checks.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum

class SimplePermission(
  id: String,
  displayName: String,
  hint: String,
  icon: ToolIconEnum,
  defaultState: SimplePermissionState = PermissionState.STATE_ASK,
) : Permission(id, displayName, hint, icon) {
  /**
   * The constructor accepts only a SimplePermissionState, which is the one state type match can
   * read a decision from; it is stored here as a PermissionState.
   */
  override val defaultState: PermissionState = defaultState

  override suspend fun match(
    context: PermissionChecker.Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? =
    if (request is SimplePermissionRequest && request.permission == this) {
      // Handle the case of a SimplePermission that was permanently allowed or rejected.
      (state as? SimplePermissionState)?.decision
    } else {
      // Null means this permission does not claim the request, either because it is another
      // request type or because it belongs to a different permission.
      null
    }

  class SimplePermissionRequest(val permission: SimplePermission) :
    AbstractPermissionRequest() {

    override fun displayName(): String = "The agent wants permission to ${permission.displayName}"

    override suspend fun getApprovalOptions(
      context: PermissionChecker.Context,
      brief: Boolean,
    ): ApprovalOptions = ApprovalOptionsImpl(
      context.project,
      request = this,
      permission = permission,
      checker = context.checker,
      icon = permission.icon,
      description =
        buildString {
          // The brief form adds "also" and drops the closing question.
          append(
            if (brief) "The agent also wants permission to "
            else "The agent wants permission to "
          )
          append("${permission.displayName}.")
          // The rationale comes from the context and follows the first sentence directly.
          appendRationale(context)
          if (!brief) {
            appendLine()
            append("Allow ${permission.displayName}?")
          }
        },
      options = listOf(
        ApprovalOptionImpl(
          label = "Allow",
          description = "Allow ${permission.displayName} once, but ask again next time",
          isDefault = true,
        ) { PermissionDecision.APPROVED },

        ApprovalOptionImpl(
          label = "Cancel and do not allow",
          description = "Don't allow this time, but ask again next time",
        ) { PermissionDecision.DENIED },

        ApprovalOptionImpl(
          label = "Always allow",
          description = "Always allow ${permission.displayName} in the future",
        ) {
          // The state is updated before the decision is returned, so the choice is stored even
          // though only this request receives the decision.
          context.checker.updateState(permission) {
            PermissionState.STATE_APPROVED
          }
          PermissionDecision.APPROVED
        },

        ApprovalOptionImpl(
          label = "Never allow",
          description = "Never allow ${permission.displayName} in the future",
        ) {
          context.checker.updateState(permission) {
            PermissionState.STATE_DENIED
          }
          PermissionDecision.DENIED
        },
      ),
    )

    override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> =
      listOf(permission)
  }

  fun request(): AbstractPermissionRequest = SimplePermissionRequest(this)
}
