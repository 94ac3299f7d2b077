/*
 * Carries the state one agent invocation works with: project, session and task ids, both session
 * storages, model and configs, permission checker and document tracker, plus a stop flag that
 * callers set through stopAgent and later read through isAgentStopped.
 */
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.datamodel.agents.RunConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/**
 * As a data class, copy() hands the same changes list, permission checker and document tracker to
 * the copy, while the body property isAgentStopped starts at false there and is left out of equals
 * and hashCode.
 */
@OptIn(InternalLlmPlugin::class)
internal data class InvocationContextImpl(
  override val project: Project,
  override val sessionId: String,
  @Deprecated("Will be removed when the changes drawer goes to Stable.")
  override val changes: MutableList<FileChange> = arrayListOf(),
  override val agentTaskId: String? = null,
  override val isSubAgent: Boolean = false,
  override val imageAttachments: List<Blob> = listOf(),
  override val contextCompressionRecorder: ContextCompressionRecorder? = null,
  override val tokenUsageReporter: ((Long) -> Unit)? = null,
  override val sessionStorage: SessionStorage,
  override val rootSessionStorage: SessionStorage,
  private val nullableAgentFolder: Path?,
  override val permissions: PermissionChecker = PermissionChecker(project),
  override val model: Model?,
  override val runConfig: RunConfig,
  override val generationConfig: GenerationConfig,
  override val getFilesWithRecentlyRevertedChanges: () -> Set<VirtualFile>,
  override val documentTracker: AgentDocumentTracker = AgentDocumentTrackerImpl(),
) : InvocationContext {
  /**
   * The agent folder is optional at construction; reading it when none was given throws instead of
   * returning null.
   */
  override val agentFolder
    get() = nullableAgentFolder ?: throw RuntimeException("InvocationContext created without an agentPath")

  /**
   * The setter is private, so stopAgent is the only way to change the flag, and nothing here
   * clears it once set.
   */
  override var isAgentStopped = false
    private set

  override fun stopAgent() {
    isAgentStopped = true
  }
}
