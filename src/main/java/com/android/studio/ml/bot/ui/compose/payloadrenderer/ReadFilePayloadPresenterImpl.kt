/*
 * Turns each ToolCallStep emitted by the step flow into a ReadFile UI state for a file-reading
 * tool call, and exposes it as a StateFlow. The StateFlow is collected eagerly on a private
 * background scope and holds null until the first mapping finishes. Each mapping gets the previous
 * ReadFile state, so the file icon is looked up through PSI under a read action only when the path
 * changes. Title and error flag come from the step status and response. navigateToPath reads the
 * current step and opens the file on the EDT, and onHidden cancels the shared scope, which ends
 * both the state collection and any pending navigation.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.tools.read.ReadFilePayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.CustomToolUiState.ReadFile
import com.google.studiobot.ui.api.ReadFileToolPayloadPresenter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Custom presenter for [ReadFilePayload]. */
internal class ReadFilePayloadPresenterImpl(
  private val project: Project,
  stepFlow: StateFlow<ToolCallStep>,
) : ReadFileToolPayloadPresenter {
  private val stepFlow: StateFlow<ToolCallStep> = stepFlow
  /**
   * A SupervisorJob keeps one failing child, such as a navigation launch, from cancelling the
   * scope that collects uiState.
   */
  private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Holds the last state that was produced and is written only inside the mapping; it returns to
   * null whenever a step carries a non-read-file payload.
   */
  private var previousUiState: ReadFile? = null

  /**
   * mapLatest cancels an unfinished mapping when a newer step arrives, so a slow icon lookup for
   * an outdated step is dropped rather than published.
   */
  override val uiState: StateFlow<CustomToolUiState?> =
    this.stepFlow
      .mapLatest { step ->
        val nextUiState = step.toCustomUiState(previousState = previousUiState)
        // A null result is stored as well, so the next step cannot reuse an icon from before a
        // non-read-file step.
        previousUiState = nextUiState
        nextUiState
      }
      .stateIn(
        scope = coroutineScope,
        started = SharingStarted.Eagerly,
        initialValue = null,
      )

  override fun navigateToPath(line: Int) {
    // Reads the latest step instead of uiState, and does nothing when its payload is not a
    // ReadFilePayload.
    val payload = stepFlow.value.payload as? ReadFilePayload ?: return
    coroutineScope.launch(Dispatchers.EDT) {
      com.google.studiobot.agentsdk.utils.navigateToPath(
        project,
        payload.args.absolutePath,
        line,
      )
    }
  }

  override fun onHidden() {
    // After cancellation uiState keeps its last value and no longer follows stepFlow.
    coroutineScope.cancel()
  }

  private suspend fun ToolCallStep.toCustomUiState(previousState: ReadFile? = null): ReadFile? {
    // Any other payload type produces a null UI state.
    val payload = this.payload as? ReadFilePayload ?: return null

    val absolutePath = payload.args.absolutePath
    val file = File(absolutePath)

    // Re-use the icon from the previous state if the path is unchanged
    val fileIcon =
      if (previousState != null && previousState.canReuseIconFor(absolutePath)) {
        // For example, two successive steps for /src/Main.kt share one icon object, while a step
        // for /src/App.kt triggers a new lookup.
        previousState.fileIcon
      } else {
        resolveFileIcon(absolutePath = absolutePath)
      }

    // A step with an error execution status that has not reached a final state is still shown as
    // running, not as failed.
    val isError = status.isFinalState && response.executionStatus.isError
    val title =
      when {
        isError -> {
          // A null or blank response message falls back to the generic failure text.
          response.message?.takeIf { it.isNotBlank() }
            ?: SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb.failed")
        }
        status == StepStatus.DONE -> {
          // The suffix check is case-sensitive, so a path ending in skill.md gets the plain file
          // text.
          if (absolutePath.endsWith("SKILL.md")) {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.skill.verb")
          } else {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb")
          }
        }
        else -> {
          // This branch covers every non-error status other than DONE.
          if (absolutePath.endsWith("SKILL.md")) {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.skill.running")
          } else {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.running")
          }
        }
      }

    // displayName falls back to the last path segment, so /src/Main.kt shows as Main.kt. blob
    // holds the File for the path, not its contents, and is set only when the payload has a blob.
    return ReadFile(
      title = title,
      status = status,
      isError = isError,
      absolutePath = absolutePath,
      displayName = payload.displayName ?: file.name,
      fileIcon = fileIcon,
      startLine = payload.args.startLine,
      endLine = payload.args.endLine,
      blob = if (payload.blob != null) file else null,
    )
  }

  /** Resolves the icon that corresponds to this file. */
  private suspend fun resolveFileIcon(absolutePath: String) =
    findVirtualFile(path = absolutePath)?.let { virtualFile ->
      readAction {
        // The result is null when no virtual file, PSI file or icon is found.
        PsiManager.getInstance(project).findFile(virtualFile)?.getIcon(0)?.let {
          it.toKeyedIconOrNull(iconClass = ReadFilePayloadPresenterImpl::class.java)
        }
      }
    }

  /**
   * Whether the icon object of this state, generated for its own path, can be re-used for
   * [absolutePath] in the next frame.
   */
  private fun ReadFile.canReuseIconFor(absolutePath: String) =
    this.absolutePath == absolutePath
}
