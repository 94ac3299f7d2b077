/*
 * Renders the roadmap sidebar for a view model whose state is a summary with at least one step.
 * RoadmapSidebar collects the state and clock flows, returns without drawing anything for other
 * states, and builds remembered callbacks. It hands them to RoadmapSidebarContent, which picks a
 * compact or extended display mode from the clamped width. It then stacks a panel header, a
 * summary header, a full-width divider and the timeline.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDesignTokens
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDisplayMode
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapText
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapTextStyle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.handClickable
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.openFileInEditor
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapUiState
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapViewModel
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.hasNoSteps
import com.intellij.openapi.project.Project

import icons.StudioIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon

@Composable
fun RoadmapSidebar(
  viewModel: RoadmapViewModel,
  project: Project,
  onCollapse: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Any state that is not a Summary reaches the early return below, so this flow alone decides
  // whether the sidebar appears.
  val uiState by viewModel.uiState.collectAsState()
  // The initial value is the wall clock, so the first frame has a time to show before the flow
  // emits.
  val currentTimeState = viewModel.currentTime.collectAsState(initial = System.currentTimeMillis())
  // Returning here skips the scope and remember calls below, so they only join the composition
  // while a summary with steps is shown.
  val summary = uiState as? RoadmapUiState.Summary ?: return

  // Don't show sidebar when there are no steps
  if (summary.hasNoSteps) return

  val coroutineScope = rememberCoroutineScope()

  // Stabilize lambda references to prevent recomposition
  val currentTimeProvider = remember(currentTimeState) { { currentTimeState.value } }
  // Keyed on project and scope, so clicks always act on the current project and the scope tied to
  // this composition.
  val onArtifactClick =
    remember(project, coroutineScope) {
      { path: String -> openFileInEditor(path, project, coroutineScope) }
    }

  RoadmapSidebarContent(
    uiState = summary,
    currentTimeProvider = currentTimeProvider,
    onArtifactClick = onArtifactClick,
    onCollapse = onCollapse,
    modifier = modifier,
  )
}

@Composable
fun RoadmapSidebarContent(
  uiState: RoadmapUiState.Summary,
  currentTimeProvider: () -> Long,
  onArtifactClick: (String) -> Unit,
  onCollapse: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // widthIn before fillMaxWidth clamps the available width between the minimum and maximum, the
  // sidebar then fills that clamped width, and maxWidth below reflects it.
  BoxWithConstraints(
    modifier =
      modifier
        .background(JewelTheme.globalColors.toolwindowBackground)
        .widthIn(RoadmapDesignTokens.Sidebar.minimumWidth, RoadmapDesignTokens.Sidebar.maximumWidth)
        .fillMaxWidth(),
    propagateMinConstraints = false,
  ) {
    // The comparison is strict: a width below the threshold gives COMPACT, and a width equal to it
    // already gives EXTENDED.
    val isCompact = maxWidth < RoadmapDesignTokens.Sidebar.compactModeWidth
    val displayMode = if (isCompact) RoadmapDisplayMode.COMPACT else RoadmapDisplayMode.EXTENDED
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // Both headers get the same 16 dp side padding, while the divider below has none so it runs
      // edge to edge.
      RoadmapPanelHeader(modifier = Modifier.padding(horizontal = 16.dp), onCollapse = onCollapse)
      RoadmapSummaryHeader(
        uiState = uiState,
        currentTimeProvider = currentTimeProvider,
        displayMode = displayMode,
        modifier = Modifier.padding(horizontal = 16.dp),
      )
      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = JewelTheme.globalColors.borders.normal,
      )
      // The timeline has no padding of its own and is the only child that receives the artifact
      // click callback.
      RoadmapTimeline(
        uiState = uiState,
        currentTimeProvider = currentTimeProvider,
        onArtifactClick = onArtifactClick,
        displayMode = displayMode,
      )
    }
  }
}

@Composable
private fun RoadmapPanelHeader(modifier: Modifier = Modifier, onCollapse: () -> Unit) {
  // The row has a fixed 42 dp height, and SpaceBetween pins the title to the start and the
  // collapse icon to the end.
  Row(
    modifier = modifier.fillMaxWidth().height(42.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    RoadmapText(
      text = StudioGeminiBundle.message("designer.ml.roadmap.sidebar.title"),
      style = RoadmapTextStyle.Title,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // Padding comes after handClickable, so the 5 dp margin around the icon also counts as part of
    // the click target.
    Icon(
      key = StudioIconsCompose.Common.LeftPanelClose,
      contentDescription = StudioGeminiBundle.message("designer.ml.roadmap.sidebar.collapse"),
      modifier =
        Modifier.handClickable { onCollapse() }
          .padding(5.dp)
          .size(RoadmapDesignTokens.Dimensions.leftPanelIconSize),
    )
  }
}
