/*
 * A serializable tool-call payload for an edit that applies replacement chunks to one file. It
 * takes the target path, first edited line, icon and display texts from its args. Permissions
 * build up through copies rather than mutation, so each new permission gives a new payload with
 * the earlier list plus that entry.
 */
package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.DiffInfo
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.studiobot.agentsdk.tools.CriticResult
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

/**
 * SerialName fixes the class discriminator written for this payload in polymorphic serialization,
 * so renaming the class keeps stored data readable.
 */
@Serializable
@SerialName("ReplacementChunkPayload")
data class ReplacementChunkPayload(
  override val args: ReplacementChunkArgs,
  override val diffInfo: DiffInfo? = null,
  override val displayFileName: String? = null,
  override val criticResult: CriticResult? = null,
  override val permissions: List<PermissionRequestResult> = emptyList(),
) : PayloadWithPermission<ReplacementChunkArgs>, FileEditToolPayload<ReplacementChunkArgs>, PathProviderPayload {
  /**
   * Starts false, and the private setter keeps writes inside this class.
   */
  override var isNewFile: Boolean = false
    private set

  override val icon: ToolIconEnum
    get() = ToolIconEnum.EDIT

  override suspend fun getPaths(project: Project) = listOf(File(args.absolutePath))

  override val absolutePath: String
    get() = args.absolutePath

  // -1 when there are no replacement chunks.
  override val firstEditLine: Int
    get() = args.replacementChunks.firstOrNull()?.startLine ?: -1

  override val runningDisplayText: String
    @Nls get() {
      // With no display name, falls back to the last path segment, so "/a/b/Main.kt" shows as
      // "Main.kt".
      val fileName = displayFileName ?: File(absolutePath).name
      return AgentsCoreBundle.message("sml.studiobot.agent.tool.editFile.running", fileName)
    }

  override val completedDisplayText: String
    @Nls get() {
      val fileName = displayFileName ?: File(absolutePath).name
      return AgentsCoreBundle.message("sml.studiobot.agent.tool.editFile.completed", fileName)
    }

  /**
   * A payload holding one permission returns a copy holding two, with every other field kept and
   * this instance unchanged.
   */
  override fun copyWithNewPermission(newPermission: PermissionRequestResult): ToolCallPayload<ReplacementChunkArgs> {
    return this.copy(permissions = permissions + newPermission)
  }
}
