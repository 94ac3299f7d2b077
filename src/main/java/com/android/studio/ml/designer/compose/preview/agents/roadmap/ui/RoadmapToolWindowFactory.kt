/*
 * Builds the Roadmap tool window's content. createToolWindowContent creates a coroutine scope for
 * the view model and cancels it when the tool window is disposed. It feeds the view model the
 * repository's lastUpdatedId flow, so the panel follows whichever session's roadmap changed last.
 * RoadmapPanel switches between the full sidebar and a compact status bar, keeping the expanded
 * flag in remembered Compose state.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.android.studio.ml.designer.compose.preview.agents.roadmap.data.RoadmapRepositoryImpl
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapUiState
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapViewModel
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.jetbrains.jewel.bridge.JewelComposePanel

/** Fills the "Roadmap" tool window: the roadmap the agent updated last in this project. */
class RoadmapToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val repository = project.getService(RoadmapRepositoryImpl::class.java)
    // SupervisorJob keeps one failing child coroutine from cancelling the others, and
    // Dispatchers.Default keeps flow collection off the UI thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The view model shares its state eagerly in this scope, so without this cancellation it would
    // go on collecting after the tool window is closed.
    Disposer.register(toolWindow.disposable) { scope.cancel() }
    val viewModel = RoadmapViewModel(repository, repository.lastUpdatedId, scope)
    val panel = JewelComposePanel { RoadmapPanel(viewModel, project) }
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(panel, null, false))
  }
}

/** The roadmap sidebar; collapsed, the status bar that expands it again. */
@Composable
fun RoadmapPanel(viewModel: RoadmapViewModel, project: Project) {
  var expanded by remember { mutableStateOf(true) }
  if (expanded) {
    RoadmapSidebar(viewModel, project, onCollapse = { expanded = false })
  } else {
    // While collapsed, anything other than a Summary (the Empty state) returns early, so the panel
    // draws nothing until a roadmap arrives.
    val summary = viewModel.uiState.collectAsState().value as? RoadmapUiState.Summary ?: return
    // The initial value is the time at composition; the view model's one-second clock replaces it
    // from then on.
    val currentTime = viewModel.currentTime.collectAsState(System.currentTimeMillis())
    RoadmapStatusBar(summary, onExpand = { expanded = true }, isCompact = true, currentTimeProvider = { currentTime.value })
  }
}
