package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.DiffInfo
import com.google.studiobot.agentsdk.tools.CriticResult
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("WriteFileToolPayload")
data class WriteFileToolPayload(
  override val args: WriteFileToolArgs,
  override val isNewFile: Boolean = false,
  val displayName: String? = null,
  override val diffInfo: DiffInfo? = null,
  override val criticResult: CriticResult? = null,
  override val permissions: List<PermissionRequestResult> = emptyList(),
) : FileEditToolPayload<WriteFileToolArgs>, PayloadWithPermission<WriteFileToolArgs> {
  override fun copyWithNewPermission(newPermission: PermissionRequestResult): ToolCallPayload<WriteFileToolArgs> =
    copy(permissions = permissions + newPermission)

  override val icon: ToolIconEnum
    get() = ToolIconEnum.EDIT

  override val absolutePath: String
    get() = args.absolutePath

  override val displayFileName: String?
    get() = displayName

  override val firstEditLine: Int
    get() = 1

  override val runningDisplayText: String
    get() = "Writing ${displayName ?: File(absolutePath).name}"

  override val completedDisplayText: String
    get() = "Wrote ${displayName ?: File(absolutePath).name}"
}
