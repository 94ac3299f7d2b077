/*
 * Holds the observable UI state for one plan step: its status, description, the work-log chunks
 * streamed into it, the files those chunks touch, and what the agent is doing right now. fromStep
 * builds the initial chunk from a PlanStep. Callers then feed chunks through appendChunk and
 * replaceChunk, and each call updates thinkerState, the work log and the affected-file list. The
 * fields are Compose snapshot state, so edits from these methods are observed by the UI.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.getPsiFile
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.ChunkContainer
import com.google.aiplugin.agents.tools.plan.PlanStep
import com.google.aiplugin.agents.tools.plan.PlanStepState
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.thisLogger
import kotlin.io.path.name
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** A chunk that represents a single step in a plan. */
data class PlanStepChunk(
  val title: String,
  val state: MutableState<StepState>,
  val description: MutableState<String?>,
  val affectedFiles: SnapshotStateList<AffectedFile>,
  val workLogChunks: SnapshotStateList<ComposeChunk>,
  val thinkerState: MutableState<ThinkerState>,
  val projectProvider: ProjectProvider,
  val notifications: SnapshotStateList<String>,
  override val messageId: Long,
  override val metadata: SmlMetadata,
) : ComposeChunk, ChunkContainer {
  /**
   * Separates automatic expansion from expansion by the user; a new instance starts COLLAPSED.
   */
  enum class ExpandedState {
    COLLAPSED,
    EXPANDED_AUTOMATICALLY,
    EXPANDED_BY_USER,
  }

  companion object {
    fun fromStep(
      planStep: PlanStep,
      projectProvider: ProjectProvider,
      messageId: Long,
    ): PlanStepChunk {
      return PlanStepChunk(
        title = planStep.title,
        state =
          mutableStateOf(
            when (planStep.status) {
              // A PLANNED step is logged as an error but still shown as Ongoing, so rendering
              // carries on.
              PlanStepState.PLANNED -> {
                thisLogger().error("Not expected to render a PLANNED step chunk")
                StepState.Ongoing
              }
              PlanStepState.ONGOING -> StepState.Ongoing
              PlanStepState.DONE -> StepState.Done
            }
          ),
        description = mutableStateOf(planStep.description),
        affectedFiles = SnapshotStateList(),
        workLogChunks = SnapshotStateList(),
        thinkerState = mutableStateOf<ThinkerState>(ThinkerState.None),
        projectProvider = projectProvider,
        notifications = SnapshotStateList(),
        messageId = messageId,
        metadata = SmlMetadata.NONE,
      )
    }
  }

  /**
   * Returns a copy of the work log, so later appends don't change a list a caller already holds.
   */
  override val chunks: List<ComposeChunk>
    get() = workLogChunks.toList()

  val expandedState = mutableStateOf(ExpandedState.COLLAPSED)

  override fun appendChunk(chunk: ComposeChunk) {
    // thinkerState follows the latest tool call or thinking chunk; other chunk kinds leave it as
    // it was.
    if (chunk is ComposeChunk.ToolCall<*>) {
      thinkerState.value = ThinkerState.CallingTool(chunk)
    }
    if (chunk is ComposeChunk.Thinking) {
      thinkerState.value = ThinkerState.Thinking(chunk)
    }

    workLogChunks.add(chunk)
    updateAffectedFiles(chunk)
  }

  override fun replaceChunk(old: ComposeChunk, new: ComposeChunk) {
    // This runs before the lookup, so thinkerState changes even when old is not in the log; a
    // replacing Thinking chunk does not update it here.
    if (new is ComposeChunk.ToolCall<*>) {
      thinkerState.value = ThinkerState.CallingTool(new)
    }

    val index = workLogChunks.indexOf(old)
    // If old is not found, nothing is replaced and the affected files are left unchanged.
    if (index < 0) {
      return
    }

    workLogChunks[index] = new
    updateAffectedFiles(new)
  }

  /**
   * Only tool calls add files, and each path is listed once, keeping its first title and icon. For
   * example, if a call changes a/X.kt twice plus b/Y.kt, and Y.kt is already listed, only one
   * entry for X.kt is added.
   */
  private fun updateAffectedFiles(newChunk: ComposeChunk) {
    if (newChunk is ComposeChunk.ToolCall<*>) {
      val newAffectedFiles =
        newChunk.fileChanges
          .distinctBy { it.path }
          .filter { file -> affectedFiles.none { it.path == file.path } }
          .map { file ->
            // We check the file name against the file names of the known artifacts.
            // If exactly one matches, we use that artifact's title.
            val matchingArtifactType = Artifact.entries.singleOrNull { it.fileName == file.path.name }

            // Artifacts all use the documentation icon; other files use their PSI icon.
            AffectedFile(
              path = file.path,
              virtualFile = file.virtualFile,
              title = matchingArtifactType?.title ?: file.path.name,
              icon =
                if (matchingArtifactType != null) {
                  KeyedIcon(AllIconsKeys.Toolwindows.Documentation)
                } else {
                  // PSI lookup needs a read action. The icon is null if there is no virtual file,
                  // no PSI file, or the icon can't be converted.
                  runReadAction {
                    val vf = file.virtualFile
                    if (vf != null) {
                        vf.getPsiFile(projectProvider.project)
                      } else {
                        null
                      }
                      ?.run { getIcon(0) }
                      ?.toKeyedIconOrNull(javaClass)
                  }
                },
            )
          }
      // New files go at the end, so the list keeps the order in which files first appeared.
      affectedFiles.addAll(newAffectedFiles)
    }
  }
}
