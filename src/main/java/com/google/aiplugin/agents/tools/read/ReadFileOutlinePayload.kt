/*
 * Holds the timeline state of one outline read: the request, the file shown, the items listed, the
 * file's line count, and the permission results gathered for the call. The class is immutable.
 * withState and copyWithNewPermission each return a changed copy, so callers must keep the
 * returned value. The display texts and icon come from the request path alone, so they are
 * available before any state is set.
 */
package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import java.io.File

/** The outline call as the timeline shows it: the file, the listed items and the file's size. */
data class ReadFileOutlinePayload(
  val request: ReadFileOutlineArgs,
  val outputWorkspaceItem: ToolFileInfo? = null,
  val outlineItems: List<StructureItem> = emptyList(),
  val totalLines: Int = 0,
  override val permissions: List<PermissionRequestResult> = emptyList(),
) : PayloadWithPermission<ReadFileOutlineArgs> {
  /**
   * Appends rather than replaces, so earlier permission results keep their order.
   */
  override fun copyWithNewPermission(newPermission: PermissionRequestResult): ToolCallPayload<ReadFileOutlineArgs> =
    copy(permissions = permissions + newPermission)

  override val args: ReadFileOutlineArgs
    get() = request

  override val icon: ToolIconEnum
    get() = ToolIconEnum.READ

  override val runningDisplayText: String
    get() = "Reading outline of ${File(request.absolutePath).name}"

  override val completedDisplayText: String
    get() = "Read outline of ${File(request.absolutePath).name}"

  /**
   * Leaves the request and the permission results untouched.
   */
  fun withState(outputWorkspaceItem: ToolFileInfo?, outlineItems: List<StructureItem>, totalLines: Int) =
    copy(outputWorkspaceItem = outputWorkspaceItem, outlineItems = outlineItems, totalLines = totalLines)
}
