/*
 * Maps each ToolCallStep of a read_url call to a ReadUrl card state on a background scope until
 * onHidden cancels it. The title states the read's progress with the address, and a final step
 * adds an excerpt of the response.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.read.ReadUrlArgs
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.ReadUrlToolPayloadPresenter
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Keeps the card state of a read_url call: the address and, once read, the start of the page. */
internal class ReadUrlPayloadPresenterImpl(
  private val project: Project,
  stepFlow: StateFlow<ToolCallStep>,
) : ReadUrlToolPayloadPresenter {
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override val uiState: StateFlow<CustomToolUiState?> =
    stepFlow.map { toCustomUiState(it) }.stateIn(coroutineScope, SharingStarted.Eagerly, toCustomUiState(stepFlow.value))

  override fun onHidden() {
    coroutineScope.cancel()
  }

  private fun toCustomUiState(step: ToolCallStep): CustomToolUiState.ReadUrl? {
    // Null, so no card state, when the args are not ReadUrlArgs or carry no url.
    val url = (step.payload?.args as? ReadUrlArgs)?.url ?: return null
    val done = step.status == StepStatus.DONE
    val failed = step.status.isFinalState && step.response.executionStatus.isError
    // The failed check comes first, so a final error step reads "Failed to read" whatever its
    // status.
    return CustomToolUiState.ReadUrl(
      title = when {
        failed -> "Failed to read $url"
        done -> "Read $url"
        else -> "Reading $url"
      },
      status = step.status,
      url = url,
      excerpt = step.response.message.takeIf { step.status.isFinalState && it.isNotBlank() }?.take(EXCERPT_LENGTH),
    )
  }

  /**
   * A final, non-blank response is cut to its first EXCERPT_LENGTH characters; otherwise the
   * excerpt is null.
   */
  private companion object {
    const val EXCERPT_LENGTH = 300
  }
}
