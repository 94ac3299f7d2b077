/*
 * Turns a stream of search tool-call steps into search-results UI state and opens a chosen result
 * in the editor. The step flow is re-emitted through SearchPayloadMapCollector, which calls back
 * into toCustomUiState for each step, and the result is shared eagerly as a StateFlow in a private
 * scope. onHidden cancels that scope, which stops the state updates and any navigation still
 * waiting to run.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.toIcon
import com.google.aiplugin.agents.tools.search.SearchToolCallPayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.SearchResultsToolPayloadPresenter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.jetbrains.jewel.ui.icons.AllIconsKeys

class SearchPayloadPresenterImpl(
  private val project: Project,
  stepFlow: StateFlow<ToolCallStep>,
) : SearchResultsToolPayloadPresenter {

  /**
   * Must be declared before uiState, because property initializers run in order and stateIn needs
   * this scope. SupervisorJob keeps one failed navigation launch from cancelling the shared state.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * Eagerly starts collecting at construction. The initial value is built synchronously from the
   * current step, so the state is filled before any collector subscribes.
   */
  override val uiState: StateFlow<CustomToolUiState?> =
    stepFlow.mapFlow()
      .stateIn(
        scope = coroutineScope,
        started = SharingStarted.Eagerly,
        initialValue = toCustomUiState(stepFlow.value),
      )

  override fun openResult(result: CustomToolUiState.SearchResult) {
    // Navigation is dispatched to the UI thread because it touches the editor.
    coroutineScope.launch(Dispatchers.EDT) {
      navigateToPath(project = project, pathOrUrl = result.absoluteFilePath, line = result.line)
    }
  }

  override fun onHidden() {
    coroutineScope.cancel()
  }

  /**
   * Returns null when the step's payload is not a SearchToolCallPayload.
   */
  internal fun toCustomUiState(step: ToolCallStep): CustomToolUiState.SearchResults? {
    val payload = step.payload as? SearchToolCallPayload ?: return null

    val title =
      if (step.status == StepStatus.DONE) {
        payload.completedDisplayText
      } else {
        payload.runningDisplayText
      }
    // Errors are shown only once the step reaches a final state. For example, an interrupted run
    // gives "title - Cancelled", and any other error appends the message, or "Failed to search"
    // when the message is null or empty.
    val isError = step.status.isFinalState && step.response.executionStatus.isError
    val titleWithStatus =
      when {
        !isError -> title
        step.response.executionStatus == ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED -> "$title - Cancelled"
        else ->
          "$title - ${step.response.message.takeIf { !it.isNullOrEmpty() } ?: "Failed to search"}"
      }

    // If two keys map to the same display name, mapKeys keeps the later entry.
    val args = payload.serializeArguments().mapKeys { (k, _) -> k.toDisplayName() }
    // Falls back to the generic search icon when the payload has none or it cannot be resolved.
    val icon = payload.icon?.toIcon()?.icon?.iconKey ?: AllIconsKeys.Actions.Search
    val terms = payload.terms

    return CustomToolUiState.SearchResults(
      title = titleWithStatus,
      status = step.status,
      showError = isError,
      icon = icon,
      terms = terms,
      searchResults =
        payload.searchResults.map {
          CustomToolUiState.SearchResult(
            absoluteFilePath = it.absoluteFilePath,
            projectRelativeFilePath = it.projectRelativeFilePath,
            line = it.line,
            preview = it.preview,
            isDirectory = it.isDirectory,
            isExact = it.isExact,
          )
        },
      totalResultsCount = payload.totalResultsCount,
      hasExactMatches = payload.hasExactMatches,
      inputData = args,
    )
  }

  /**
   * Each upstream step yields exactly one emission, including null ones.
   */
  private fun Flow<ToolCallStep>.mapFlow(): Flow<CustomToolUiState.SearchResults?> = flow {
    val downstream = this
    collect(SearchPayloadMapCollector(downstream, this@SearchPayloadPresenterImpl))
  }
}
