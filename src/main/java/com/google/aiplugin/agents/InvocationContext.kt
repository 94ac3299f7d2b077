/*
 * Defines the per-session context an agent runs with: project, session ID, storage, permissions,
 * model and configs, a document tracker and a stop signal. Instances come from create, which
 * builds an InvocationContextImpl whose one storage object serves as both session and root
 * storage. makeSubAgentContext and withPermissions derive shallow copies by casting this to
 * InvocationContextImpl, so on any other implementation the cast throws ClassCastException. A
 * sub-agent copy gets a new session ID and storage but keeps the parent's rootSessionStorage and
 * drops the token reporter.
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
import java.util.UUID

/**
 * Context passed to the agent. Contains everything an agent needs to invoke one session.
 */
interface InvocationContext {
  val project: Project
  @Deprecated("Will be removed when the changes drawer goes to Stable.")
  val changes: List<FileChange>
  val agentTaskId: String?
  val isSubAgent: Boolean
  val sessionId: String
  val imageAttachments: List<Blob>
  val contextCompressionRecorder: ContextCompressionRecorder?
  val tokenUsageReporter: ((Long) -> Unit)?
  val sessionStorage: SessionStorage
  /**
   * Storage of the top-level session: create sets it to the same object as sessionStorage, and
   * sub-agent copies keep it while replacing sessionStorage.
   */
  val rootSessionStorage: SessionStorage
  val agentFolder: Path
  val permissions: PermissionChecker
  val model: Model?
  val runConfig: RunConfig
  val generationConfig: GenerationConfig
  /**
   * create defaults this to a function that returns an empty set.
   */
  val getFilesWithRecentlyRevertedChanges: () -> Set<VirtualFile>
  val documentTracker: AgentDocumentTracker
  fun stopAgent()

  /** Can be used to signal that the [Agent] should stop to a running [Workflow]. */
  val isAgentStopped: Boolean

  /** Build a new [InvocationContext] capturing the passed session ID as the agent session */
  fun makeSubAgentContext(
    newSessionId: String = UUID.randomUUID().toString(),
  ): InvocationContext {
    // The shallow copy keeps the parent's changes list, permissions, document tracker and
    // rootSessionStorage. tokenUsageReporter is set to null, so token counts from the sub-agent do
    // not reach the parent's callback.
    return (this as InvocationContextImpl).copy(
      sessionId = newSessionId,
      isSubAgent = true,
      tokenUsageReporter = null,
      sessionStorage = DefaultSessionStorage(project, newSessionId),
    )
  }

  /** Returns a copy of this context that uses the given permission checker. */
  fun withPermissions(permissions: PermissionChecker): InvocationContext =
    (this as InvocationContextImpl).copy(permissions = permissions)

  companion object {
    /** Build a new [InvocationContext]. */
    fun create(
      project: Project,
      sessionId: String,
      model: Model? = null,
      runConfig: RunConfig = RunConfig(),
      generationConfig: GenerationConfig = GenerationConfig.defaultForAgent(),
      changes: MutableList<FileChange> = mutableListOf(),
      agentTaskId: String? = null,
      imageAttachments: List<Blob> = emptyList(),
      contextCompressionRecorder: ContextCompressionRecorder? = null,
      tokenUsageReporter: ((Long) -> Unit)? = null,
      sessionStorage: SessionStorage = DefaultSessionStorage(project, sessionId),
      agentFolder: Path? = null,
      getFilesWithRecentlyRevertedChanges: () -> Set<VirtualFile> = { emptySet() },
      initialChecksums: Map<String, Long> = emptyMap(),
    ): InvocationContext {

      // Using the same object for both storage fields marks this context as the root session.
      val rootSessionStorage = sessionStorage
      // agentFolder goes in as nullableAgentFolder, isSubAgent is always false here, and the
      // tracker starts from initialChecksums, which is empty by default.
      return InvocationContextImpl(
        project = project,
        sessionId = sessionId,
        changes = changes,
        agentTaskId = agentTaskId,
        isSubAgent = false,
        imageAttachments = imageAttachments,
        contextCompressionRecorder = contextCompressionRecorder,
        tokenUsageReporter = tokenUsageReporter,
        sessionStorage = rootSessionStorage,
        rootSessionStorage = rootSessionStorage,
        nullableAgentFolder = agentFolder,
        model = model,
        runConfig = runConfig,
        generationConfig = generationConfig,
        getFilesWithRecentlyRevertedChanges = getFilesWithRecentlyRevertedChanges,
        documentTracker = AgentDocumentTrackerImpl(initialChecksums),
      )
    }
  }
}
