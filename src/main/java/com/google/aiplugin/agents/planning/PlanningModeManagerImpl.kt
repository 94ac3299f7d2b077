/*
 * Tracks, for each session id, whether its implementation plan is approved, which plan file it
 * has, and the commenting session attached to that file, and exposes each of these to callers as
 * flows. Approval flags are persisted through the nested State and mirrored into in-memory
 * StateFlows, and loadState and initializeIfNecessary keep the two in step. Opening a session
 * turns off commenting on every active session, finds the plan file, and starts a coroutine that
 * loads the file into a commenting session and writes edits back, resetting approval on each edit.
 * Agent start and end toggle comment submission, and approving or submitting drains pending
 * comments into a user query to the bot tool window.
 */
package com.google.aiplugin.agents.planning

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.controller.planning.editor.MarkdownArtifactCommentingSessionEditor
import com.google.studiobot.controller.planning.editor.MarkdownArtifactCommentingSessionEditor.MarkdownArtifactCommentingSession
import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComments
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest

/**
 * Only approval flags are saved to planningMode.xml; plan files, commenting sessions and agent
 * activity live in memory and are rebuilt per session.
 */
@com.intellij.openapi.components.State(name = "PlanningModeManager", storages = [Storage("planningMode.xml")])
@StabilityInferred(parameters = 0)
class PlanningModeManagerImpl(val project: Project, val scope: CoroutineScope) :
  SimplePersistentStateComponent<PlanningModeManagerImpl.State>(State()), PlanningModeManager {

  /**
   * Maps session id to approval, and each mutator calls incrementModificationCount after changing
   * the map so the component registers the edit.
   */
  class State : BaseState() {
    var approvalStates by map<String, Boolean>()

    fun setApproved(id: String, approved: Boolean) {
      approvalStates[id] = approved
      incrementModificationCount()
    }

    fun removeSession(id: String) {
      approvalStates.remove(id)
      incrementModificationCount()
    }
  }

  private val metricsReporter = MetricsReporter.getInstance()
  /**
   * One flow per session id, created by initializeIfNecessary or loadState; its value mirrors
   * state.approvalStates for that id.
   */
  private val approvalStateFlows: ConcurrentHashMap<String, MutableStateFlow<Boolean>> = ConcurrentHashMap()
  /**
   * Holds only sessions whose content-listening job was started by
   * updatePlanFileAndCommentingSession; onSessionOpened cancels and clears all of them.
   */
  private val activeCommentingSessions:
    MutableMap<String, Pair<MarkdownArtifactCommentingSessionEditor.MarkdownArtifactCommentingSession, Job>> =
    ConcurrentHashMap()
  /**
   * Keeps sessions after they stop being active so they can be reused and later disposed; an entry
   * may hold null so getPendingComments can subscribe before a session exists.
   */
  private val allCommentingSessions: ConcurrentHashMap<String, MutableStateFlow<MarkdownArtifactCommentingSessionEditor.MarkdownArtifactCommentingSession?>> =
    ConcurrentHashMap()
  /**
   * Ids with a running agent; while an id is here, onPlanApproved and onSubmitComments refuse to
   * act.
   */
  private val activeAgents: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
  private val implementationPlanFiles: ConcurrentHashMap<String, MutableStateFlow<VirtualFile?>> = ConcurrentHashMap()

  init {
    // Runs for as long as scope lives, feeding every session event to SessionEventCollector.
    scope.launch { SessionManager.getInstance(project).eventFlow.collect(SessionEventCollector(this@PlanningModeManagerImpl)) }
  }

  /**
   * After the base class swaps in the new state, each persisted flag is pushed into an existing
   * flow or a new one, so collectors already holding a flow see the loaded value.
   */
  override fun loadState(state: State) {
    super.loadState(state)
    // Re-create the state flows
    state.approvalStates.forEach { (id, approved) ->
      val flow = approvalStateFlows.getOrPut(id) { MutableStateFlow(approved) }
      flow.value = approved
    }
  }

  /**
   * singleOrNull yields null when the directory is missing, has no plan file, or has more than one
   * child with that name.
   */
  private suspend fun findPlanFile(id: String): VirtualFile? {
    val artifactDirectory = ArtifactDirectory.getOrCreateArtifactDirectory(project, id) ?: return null
    return artifactDirectory.children?.singleOrNull { it.name == Artifact.IMPLEMENTATION_PLAN.fileName }
  }

  /**
   * The lock stops two callers from creating separate flows for one id; an id with no stored flag
   * starts as not approved.
   */
  override fun initializeIfNecessary(id: String) {
    synchronized(this) {
      if (approvalStateFlows[id] == null) {
        val isApproved = state.approvalStates[id] ?: false
        approvalStateFlows[id] = MutableStateFlow(isApproved)
      }
    }
  }

  /**
   * Runs on the EDT; cancelling every listening job and clearing the map means the update call
   * below finds no active job for id and starts a fresh one, reusing a stored session if there is
   * one.
   */
  override suspend fun onSessionOpened(id: String) {
    withContext(Dispatchers.EDT) {
      activeCommentingSessions.values.forEach {
        val (session, listeningJob) = it
        session.commentingEnabled.value = false
        session.canSubmitComments.value = false
        listeningJob.cancel()
      }
      activeCommentingSessions.clear()
      initializeIfNecessary(id)
      updatePlanFileAndCommentingSession(id)
    }
  }

  /**
   * Only a session in activeCommentingSessions is affected; an inactive one keeps its flags.
   */
  override fun onAgentStart(id: String) {
    activeAgents.add(id)
    activeCommentingSessions[id]?.first?.let { it.canSubmitComments.value = false }
  }

  override fun onAgentEnd(id: String) {
    activeAgents.remove(id)
    activeCommentingSessions[id]?.first?.let { it.canSubmitComments.value = true }
  }

  /**
   * The flow is created first so the assignment below has a target; flow and persisted flag change
   * under the same lock as onPlanModified, so the two never interleave.
   */
  override fun markPlanApproved(id: String) {
    initializeIfNecessary(id)
    synchronized(this) {
      approvalStateFlows[id]?.value = true
      state.setApproved(id, true)
    }
  }

  /**
   * If no flow exists yet for id, only the persisted flag is set to false.
   */
  override fun onPlanModified(id: String) {
    synchronized(this) {
      approvalStateFlows[id]?.value = false
      state.setApproved(id, false)
    }
  }

  /**
   * Besides dropping all per-id data, the stored commenting session is disposed and its listening
   * job cancelled.
   */
  override fun onSessionDeleted(id: String) {
    approvalStateFlows.remove(id)
    state.removeSession(id)
    implementationPlanFiles.remove(id)
    activeAgents.remove(id)
    allCommentingSessions.remove(id)?.value?.let { session -> Disposer.dispose(session) }
    activeCommentingSessions.remove(id)?.second?.cancel()
  }

  /**
   * The first call for an id returns a flow holding null and launches the lookup, so callers see
   * the file arrive later.
   */
  override fun getPlanFile(id: String): StateFlow<VirtualFile?> {
    return implementationPlanFiles.getOrPut(id) {
      implementationPlanFiles[id]?.let { return it }
      MutableStateFlow<VirtualFile?>(null).also { scope.launch { updatePlanFileAndCommentingSession(id) } }
    }
  }

  /**
   * initializeIfNecessary creates the entry first, so the lookup finds a flow.
   */
  override fun isPlanApproved(id: String): StateFlow<Boolean> {
    initializeIfNecessary(id)
    return approvalStateFlows[id]!!
  }

  /**
   * Order matters: both checks run before pending comments are consumed, so a refused approval
   * leaves the comments in place; the plan is marked approved only after the query is sent.
   */
  override fun onPlanApproved(id: String) {
    if (activeAgents.contains(id)) {
      Logger.getInstance(PlanningModeManagerImpl::class.java).error("Cannot approve plan while agent is active")
      return
    }

    val file = getPlanFile(id).value
    if (file == null) {
      Logger.getInstance(PlanningModeManagerImpl::class.java).error("Cannot find plan file to approve")
      return
    }

    // Comments are optional here, and with none the query goes out with an empty attachment list.
    val comments = consumePendingComments(id)?.second
    metricsReporter.logChatBotEvent(ChatBotEvent.PlanningModeEvent.PlanApproved(id))

    BotToolWindowService.getInstance(project)
      .sendUserQuery(
        "The implementation plan has been approved by the user.",
        "Implementation Plan approved.",
        null,
        if (comments != null) listOf(Attachment.PlanComments(file.path, comments)) else emptyList(),
      )
    markPlanApproved(id)
  }

  /**
   * Unlike approval, submission needs pending comments and sends them as the prompt text itself.
   */
  override fun onSubmitComments(id: String) {
    if (activeAgents.contains(id)) {
      Logger.getInstance(PlanningModeManagerImpl::class.java).error("Cannot submit comments while agent is active")
      return
    }
    val file = getPlanFile(id).value
    if (file == null) {
      Logger.getInstance(PlanningModeManagerImpl::class.java).error("Cannot find plan file to submit comments from")
      return
    }

    val comments = consumePendingComments(id)?.second
    if (comments == null) {
      Logger.getInstance(PlanningModeManagerImpl::class.java).error("Tried to submit comments but there were no comments")
      return
    }

    BotToolWindowService.getInstance(project)
      .sendUserQuery(
        comments.toPromptString(file.path),
        "",
        null,
        listOf(Attachment.PlanComments(file.path, comments)),
      )
  }

  /**
   * Consumes and clears pending comments from the editor and logs that they were sent.
   *
   * @return A Pair containing the absolute file path of the associated plan file and the
   *         consumed MarkdownArtifactComments object, or null if there are no comments or if
   *         the commenting session / plan file is missing.
   */
  override fun consumePendingComments(id: String): Pair<String, MarkdownArtifactComments>? {
    // Every missing piece returns null before clearPendingComments runs, so comments are dropped
    // only when a plan file path is known to send with them.
    val session = activeCommentingSessions[id]?.first ?: return null
    val pendingComments = session.pendingComments.value ?: return null

    if (pendingComments.isEmpty()) {
      return null
    }

    val planFile = implementationPlanFiles[id] ?: return null
    val filePath = planFile.value?.path ?: return null

    session.clearPendingComments()
    metricsReporter.logChatBotEvent(ChatBotEvent.PlanningModeEvent.CommentsSent(pendingComments.comments.size, id))
    return Pair(filePath, pendingComments)
  }

  /**
   * A placeholder null flow lets early subscribers switch to a session's pendingComments once one
   * is published; flatMapLatest drops the previous session's stream and null comment values are
   * skipped.
   */
  override fun getPendingComments(id: String): Flow<MarkdownArtifactComments> {
    val commentingSessionFlow =
      allCommentingSessions.getOrPut(id) {
        MutableStateFlow<MarkdownArtifactCommentingSessionEditor.MarkdownArtifactCommentingSession?>(null)
      }

    return commentingSessionFlow.flatMapLatest {
      it?.pendingComments?.filterNotNull() ?: emptyFlow()
    }
  }

  /**
   * The lookup result is cached even when null, and with no plan file the method stops before any
   * session work.
   */
  override suspend fun updatePlanFileAndCommentingSession(id: String) {
    var file = implementationPlanFiles[id]?.value
    if (file == null) {
      file = findPlanFile(id)
      implementationPlanFiles[id]?.let { it.value = file } ?: run { implementationPlanFiles[id] = MutableStateFlow(file) }
    }
    file ?: return

    val sessionAndJob = activeCommentingSessions[id]
    val existingCommentingSession = sessionAndJob?.first ?: allCommentingSessions[id]?.value
    val existingJob = sessionAndJob?.second
    // It returns early only when a session exists and its listening job is still running; a
    // session whose job was cancelled is reused with a new job.
    if (existingCommentingSession != null && existingJob?.isActive == true) {
      return
    }

    val commentingSession: MarkdownArtifactCommentingSession = existingCommentingSession
      ?: MarkdownArtifactCommentingSessionEditor.getInstance().registerArtifactFile(project, file, Artifact.IMPLEMENTATION_PLAN)
    // Content is loaded once, and a read failure is only logged, so edits are still collected;
    // each edited version resets approval before being written back to the file.
    val jobCommentingSession = scope.launch(Dispatchers.EDT) {
      file.getContent().fold(
        onSuccess = { content ->
          commentingSession.setFileContents(content)
        },
        onFailure = { e ->
          Logger
            .getInstance(PlanningModeManagerImpl::class.java)
            .error("Failed to get content for file ${file.presentableUrl}", e)
        },
      )

      commentingSession.getEditedFileContent().collect { newContent ->
        val vf = file
        // Reset approval state when content changes
        onPlanModified(id)

        vf.setContent(newContent)
      }
    }

    // Publishing the session here switches getPendingComments subscribers over to its pending
    // comments.
    if (!allCommentingSessions.containsKey(id)) {
      allCommentingSessions[id] = MutableStateFlow(commentingSession)
    } else {
      allCommentingSessions[id]!!.value = commentingSession
    }
    activeCommentingSessions[id] = commentingSession to jobCommentingSession

    // Enable commenting on the plan file.
    commentingSession.commentingEnabled.value = true
    commentingSession.canSubmitComments.value = true
  }

  /**
   * lineRange is 0-based and inclusive, and both ends shift by one, so 4..9 becomes "5-10".
   */
  fun onAskForMoreDetail(path: String, lineRange: IntRange, content: String) {
    val endLine = lineRange.last + 1
    val startLine = lineRange.first + 1
    val lineRangeStr = "$startLine-$endLine"

    val prompt =
      "The user wants more detail on this section of $path (lines $lineRangeStr, 1-indexed):\n\n" +
        "```markdown\n$content\n```\n\n" +
        "Please update ONLY this section of the artifact with more detailed information, keeping the rest of the document unchanged. (I already have permission to read this file, so please proceed with reading it if you need to.)"
    BotToolWindowService.getInstance(project).sendUserQuery(prompt, "Asking for more detail...", null)
  }
}
