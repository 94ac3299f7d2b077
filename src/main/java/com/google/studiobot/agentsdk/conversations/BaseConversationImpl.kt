package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.applyPromptSectionOps
import com.google.studiobot.agentsdk.prompt.buildPrompt
import com.google.studiobot.agentsdk.skills.SkillsPrompt
import com.google.studiobot.agentsdk.tools.FileInteractionListener
import com.google.studiobot.agentsdk.tools.toToolFunction
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.SystemStepImpl
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Clock

/** What top-level and sub-agent conversations share: the trajectory, tools, prompt and events. */
abstract class BaseConversationImpl(
  val agentConfiguration: AgentConfiguration,
  private val blobFactory: BlobFactory?,
  val clock: Clock = Clock.System,
) {
  open val isSubAgent: Boolean
    get() = false

  abstract val project: Project
  abstract val agentEnvironment: AgentEnvironment
  abstract val trajectory: TrajectoryImpl
  abstract val agentsMdDynamicDiscoverer: AgentsMdDynamicDiscoverer

  private val listeners = CopyOnWriteArrayList<ConversationListener>()

  /** The tools of this agent; made on first use, once the trajectory exists. */
  val toolCallProcessor: ToolCallProcessorImpl by lazy {
    ToolCallProcessorImpl.createFrom(agentConfiguration, isSubAgent, project, agentEnvironment.toolsProviders, ::dispatch, clock)
  }

  open fun dispatch(event: ConversationEvent) {
    listeners.forEach { it.dispatch(event) }
  }

  open fun addListener(listener: ConversationListener) {
    listeners.add(listener)
  }

  open fun removeListener(listener: ConversationListener) {
    listeners.remove(listener)
  }

  fun blobFactoryOrDefault(): BlobFactory = blobFactory ?: BlobFactory.InMemory

  /** The sections of this agent's system prompt: persona, instructions and the skills the model may use. */
  suspend fun promptSections(): Map<PromptSectionType, String> {
    val defaults =
      buildMap {
        put(PromptSectionType.PERSONA, DEFAULT_SYSTEM_PROMPT)
        put(
          PromptSectionType.SYSTEM_INSTRUCTIONS,
          buildString {
            project.basePath?.let { append("The project root is $it. ") }
            append("Paths you pass to tools are absolute.")
            if (isSubAgent) append(" When the task is done, call `hand_off` with your result; the caller sees nothing else.")
          },
        )
        SkillsPrompt.getSystemMessagePrompt(project)?.let { put(PromptSectionType.SKILLS, it) }
      }
    return applyPromptSectionOps(defaults, agentConfiguration.promptSectionOperations)
  }

  fun toolFunctions(): List<ToolFunction> = toolCallProcessor.toolList.map { it.toToolFunction() }

  /** Starts the trajectory with the system prompt and the tools, unless it has them. */
  suspend fun initialize() {
    if (trajectory.steps.any { it is SystemStep }) return
    trajectory.addStep(SystemStepImpl(trajectory.newStepId(), buildPrompt(promptSections())))
    val functions = toolFunctions()
    if (functions.isNotEmpty()) trajectory.addStep(FunctionStepImpl(trajectory.newStepId(), functions))
  }

  /** Gives the agent the AGENTS.md files that apply to [files] (the files open in the editor). */
  suspend fun setupDynamicContext(files: List<VirtualFile>) {
    files.forEach { agentsMdDynamicDiscoverer.onFileInteraction(it, FileInteractionListener.InteractionType.READ) }
  }
}
