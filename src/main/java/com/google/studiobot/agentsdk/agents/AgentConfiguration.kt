package com.google.studiobot.agentsdk.agents

import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlinx.serialization.Serializable

/**
 * What an agent is: its prompt changes, its tool sets, its sub-agents and whether it may use MCP
 * tools.
 */
data class AgentConfiguration(
  val name: String,
  val description: String = "",
  val promptSectionOperations: List<PromptSectionOp> = emptyList(),
  val toolSetIds: Set<ToolSetId> = emptySet(),
  val staticSkillIds: List<String> = emptyList(),
  val shouldRegisterStaticSkillsAsTools: Boolean = false,
  val shouldRegisterAvailableDynamicSkillsAsTools: Boolean = false,
  val subAgents: List<AgentConfiguration> = emptyList(),
  val includeMcpTools: Boolean = false,
)

/** The saved form of an [AgentConfiguration]: the named agents are saved by name only. */
@Serializable
data class AgentConfigurationData(
  val name: String,
  val toolSetIds: Set<ToolSetId> = emptySet(),
  val includeMcpTools: Boolean = false,
)

fun AgentConfiguration.asData(): AgentConfigurationData =
  AgentConfigurationData(name, toolSetIds, includeMcpTools)

/** The tool sets [config] offers. */
fun resolveTools(config: AgentConfiguration): Set<ToolSetId> = config.toolSetIds

object AgentConfigurations {
  const val DEFAULT_AGENT = "default"
  const val CUSTOM_AGENT = "custom"

  /** The agent of the assistant's tool window. */
  val default: AgentConfiguration =
    AgentConfiguration(
      name = DEFAULT_AGENT,
      toolSetIds = ToolSetId.defaultAgentToolList,
      includeMcpTools = true,
    )

  fun customAgent(
    promptSectionOperations: List<PromptSectionOp>,
    toolSetIds: Set<ToolSetId>,
    staticSkillIds: List<String>,
    shouldRegisterStaticSkillsAsTools: Boolean,
    shouldRegisterAvailableDynamicSkillsAsTools: Boolean = false,
  ): AgentConfiguration =
    AgentConfiguration(
      name = CUSTOM_AGENT,
      promptSectionOperations = promptSectionOperations,
      toolSetIds = toolSetIds,
      staticSkillIds = staticSkillIds,
      shouldRegisterStaticSkillsAsTools = shouldRegisterStaticSkillsAsTools,
      shouldRegisterAvailableDynamicSkillsAsTools = shouldRegisterAvailableDynamicSkillsAsTools,
    )

  /**
   * A sub-agent with its own prompt and tools; [toolInfo] names and describes it. Its result comes
   * back through the hand-off tool every sub-agent has ([returnOutputViaTool]).
   */
  fun customAgent(
    builtInTools: Set<ToolSetId>,
    promptSectionProvider: List<PromptSectionOp> = emptyList(),
    preloadedFiles: List<String> = emptyList(),
    returnOutputViaTool: Boolean = false,
    toolInfo: AgentToolInfo? = null,
  ): AgentConfiguration =
    AgentConfiguration(
      name = toolInfo?.toolName ?: CUSTOM_AGENT,
      description = toolInfo?.let { "${it.summary} ${it.description} Returns: ${it.outputDescription}" } ?: "",
      promptSectionOperations = promptSectionProvider,
      toolSetIds = builtInTools,
    )

  fun fromData(data: AgentConfigurationData): AgentConfiguration =
    if (data.name == DEFAULT_AGENT) default
    else AgentConfiguration(name = data.name, toolSetIds = data.toolSetIds, includeMcpTools = data.includeMcpTools)
}
