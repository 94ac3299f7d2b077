/*
 * Answers an icon request by handing it to a sub-agent, not by searching directly. The handler
 * checks whether the project's MCP host offers the UX toolkit tools, and that single result picks
 * both the search tool named in the prompt and the built-in tool set. It then fills the
 * "material_symbol_search" prompt template with the requested format and tool names, and runs a
 * custom agent on the caller's query. The agent's trajectory is wrapped in a live payload carrying
 * the timeline messages.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.impl.tools.AbstractSubAgentToolHandler
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlinx.serialization.KSerializer

@ToolDescription(
  summary = "Searches for a Material Icon matching the description.",
  description =
    "Searches for a Material Icon matching the description, returning its definition in " +
      "Kotlin (ImageVector) or XML (VectorDrawable) format.",
)
@ToolResult(
  description =
    "The full absolute file path to the existing icon (if found in project), OR the generated " +
      "absolute file path of the downloaded icon, OR a message stating it was not found."
)
class MaterialSymbolsSearchTool : Tool<MaterialIconSearchArgs> {
  override val name: String = TOOL_NAME

  /**
   * Each call builds a new Handler bound to that context and args, so no state is shared between
   * tool calls.
   */
  override fun createHandler(context: ToolContext, args: MaterialIconSearchArgs): ToolHandler {
    return Handler(context, args)
  }

  /**
   * Payloads are read and written as ImmutableSubAgentPayload over the same args type, even though
   * run emits LiveSubAgentPayload.
   */
  override fun getPayloadSerializer(): KSerializer<out ToolCallPayload<MaterialIconSearchArgs>> =
    ImmutableSubAgentPayload.serializer(MaterialIconSearchArgs.serializer())

  override val serializationId: String
    get() = "SubAgentPayload_MaterialSymbolsSearchTool_v1"

  private class Handler(
    private val context: ToolContext,
    private val args: MaterialIconSearchArgs,
  ) : AbstractSubAgentToolHandler() {

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // This suspends while the MCP host's tool list is read on the IO dispatcher, and is
      // evaluated once per run.
      val isMcpEnabled = isUxAiToolkitMcpEnabled(context.project)
      // The prompt's {{SEARCH_TOOL}} placeholder receives this name, so it has to match a tool the
      // agent can actually call.
      val searchToolName = if (isMcpEnabled) "icon_search" else "find_material_symbols_tool"

      // The set is mutable because the non-MCP path adds the built-in symbol search below.
      val internalTools =
        mutableSetOf(
          ToolSetId.READ_FILE,
          ToolSetId.FIND_FILES,
          ToolSetId.CODE_SEARCH,
          ToolSetId.DOWNLOAD_MATERIAL_SYMBOL,
        )

      // Without MCP, the built-in FIND_MATERIAL_SYMBOLS tool is what backs
      // "find_material_symbols_tool" in the prompt.
      if (!isMcpEnabled) {
        internalTools.add(ToolSetId.FIND_MATERIAL_SYMBOLS)
      }

      // Build prompt
      val promptProvider =
        PromptSectionOperationBuilder.createSystemInstructionAndRemoveAllOthers(
          PromptManager.getInstance()
            .getPrompt("material_symbol_search")
            .replace("{{FORMAT}}", args.format)
            .replace("{{SEARCH_TOOL}}", searchToolName)
            .replace("{{DOWNLOAD_TOOL}}", "download_material_symbol_tool")
        )

      // With returnOutputViaTool set, the agent reports its result through a tool call, described
      // here as the icon's absolute file path.
      val agentConfig =
        AgentConfigurations.customAgent(
          promptSectionProvider = promptProvider,
          builtInTools = internalTools,
          preloadedFiles = emptyList(),
          returnOutputViaTool = true,
          toolInfo =
            AgentToolInfo(
              toolName = TOOL_NAME,
              summary = "Searches for and downloads a Material Icon",
              description = "Searches for a Material Icon matching the user's description.",
              outputDescription = "The absolute file path of the icon.",
            ),
        )

      // The lambda turns each agent trajectory into a payload for the timeline, keeping the
      // original args.
      runAgent(step, context, agentConfig, query = args.query) { trajectory ->
        LiveSubAgentPayload(
          args = args,
          trajectory = trajectory,
          runningTimelineMessageOverride =
            SmlBundle.message("sml.studiobot.timeline.agent.tool.materialSymbolSearch.running"),
          completedTimelineMessageOverride =
            SmlBundle.message("sml.studiobot.timeline.agent.tool.materialSymbolSearch.completed"),
        )
      }
    }
  }

  companion object {
    /**
     * This name is shared by the tool's name and by AgentToolInfo.toolName.
     */
    const val TOOL_NAME = "material_symbol_search"
  }
}
