/*
 * Hands the agent framework nine tool sets. Each one is built by the private set helper and holds
 * a single tool under its ToolSetId. The project passed to getToolSets plays no part in choosing
 * the tools, so every project gets the same list. Tools are created lazily: each getTools call on
 * a set runs its factory lambda and returns a new tool instance.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.tools.ExtractTestOutputsTool
import com.android.studio.ml.designer.compose.preview.agents.tools.LocateAndroidResourcesTool
import com.android.studio.ml.designer.compose.preview.agents.tools.OpenFileTool
import com.android.studio.ml.designer.compose.preview.agents.tools.UpdateRoadmapTool
import com.android.studio.ml.designer.compose.preview.agents.tools.material.FindMaterialSymbolsTool
import com.android.studio.ml.designer.compose.preview.agents.tools.material.MaterialSymbolsSearchTool
import com.android.studio.ml.designer.compose.preview.agents.tools.RenderComposePreviewTool
import com.android.studio.ml.designer.compose.preview.agents.tools.ResolveResourceTool
import com.android.studio.ml.designer.compose.preview.agents.tools.VerifyBatchVisualParityTool
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolSet
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project

/** The tools of the agent that turns XML layouts into Compose; registered on the tools-provider extension point. */
class DesignerToolsProvider : ToolsProvider {
  override fun getToolSets(project: Project): List<ToolSet> =
    listOf(
      set(ToolSetId.RENDER_COMPOSE_PREVIEW) { RenderComposePreviewTool() },
      set(ToolSetId.FIND_MATERIAL_SYMBOLS) { FindMaterialSymbolsTool() },
      set(ToolSetId.MATERIAL_SYMBOL_SEARCH) { MaterialSymbolsSearchTool() },
      set(ToolSetId.UPDATE_ROADMAP) { UpdateRoadmapTool() },
      set(ToolSetId.LOCATE_ANDROID_RESOURCES) { LocateAndroidResourcesTool() },
      set(ToolSetId.RESOLVE_RESOURCE) { ResolveResourceTool() },
      set(ToolSetId.OPEN_FILE) { OpenFileTool() },
      set(ToolSetId.EXTRACT_TEST_OUTPUTS) { ExtractTestOutputsTool() },
      set(ToolSetId.VERIFY_BATCH_VISUAL_PARITY) { VerifyBatchVisualParityTool() },
    )

  /**
   * The lambda is stored rather than called here, so no tool instance is shared between two
   * getTools calls on the same set.
   */
  private fun set(id: ToolSetId, tool: () -> Tool<*>): ToolSet =
    object : ToolSet {
      override val id = id

      // The project argument is ignored, and the returned list always holds exactly one tool.
      override fun getTools(project: Project?) = listOf(tool())
    }
}
