package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

/**
 * Sends queries to the assistant's tool window: IDE features stage or send queries and run agents
 * here, and the tool window's timeline collects the requests.
 */
interface BotToolWindowService {
  /** Queries to put into the query box without sending them. */
  val stageQueryRequests: Flow<StageQueryRequest>

  /** Prompts to send as they are. */
  val sendQueryRequests: Flow<SendQueryRequest>

  /** User queries to send as if typed. */
  val sendUserQueryRequest: Flow<SendUserQueryRequest>

  /** Agents to run in the timeline. */
  val agentRequests: Flow<AgentRequest>

  /** Opens the tool window and puts [query] and [attachments] into its query box. */
  fun stageQueryInToolWindow(query: String, attachments: List<Blob> = emptyList())

  /** Sends [prompt] (its last message the user's), showing [displayText] as the user's message. */
  fun sendQuery(prompt: Prompt, displayText: String, config: GenerationConfig? = null, isMarkdown: Boolean = false)

  /**
   * Submits [query] as if the user typed it, showing [displayText] in the chat. The job ends when
   * the conversation turn ends.
   */
  fun sendUserQuery(
    query: String,
    displayText: String,
    config: GenerationConfig?,
    attachments: List<Attachment> = emptyList(),
  ): Job

  /** Runs [agent] on the current session. */
  fun runAgent(agent: Agent, displayText: String, attachments: List<Blob> = emptyList())

  /** Runs an agent with the project's tools on [prompt] in a session of its own. */
  fun runAgentOnPinnedSession(prompt: Prompt, displayText: String, config: GenerationConfig? = null, isMarkdown: Boolean = false)

  /** Runs [agent] in a session of its own, titled [sessionTopic] when given. */
  fun runAgentOnPinnedSession(
    agent: Agent,
    displayText: String,
    sessionTopic: String?,
    attachments: List<Blob> = emptyList(),
    initialPrompt: Prompt? = null,
    config: GenerationConfig? = null,
    isMarkdown: Boolean = false,
  )

  companion object {
    fun getInstance(project: Project): BotToolWindowService = project.getService(BotToolWindowService::class.java)
  }
}

/** A query to put into the query box. */
data class StageQueryRequest(val text: String, val attachments: List<Blob> = emptyList())

/** A prompt to send. */
data class SendQueryRequest(
  val prompt: Prompt,
  val displayText: String,
  val config: GenerationConfig? = null,
  val isMarkdown: Boolean = false,
)

/** A user query to send; the collector completes [onJob] with the conversation's job. */
data class SendUserQueryRequest(
  val query: String,
  val displayText: String,
  val config: GenerationConfig?,
  val attachments: List<Attachment>,
  val onJob: CompletableDeferred<Job>,
)

/** Where an agent request runs. */
sealed interface AgentRunOption {
  /** In the session shown. */
  data object OnCurrentSession : AgentRunOption

  /** In a new session of its own, titled [sessionTopic] (or the display text). */
  data class PinnedToSession(val sessionTopic: String?) : AgentRunOption
}

/** An agent to run in the timeline, starting from [prompt] when given. */
data class AgentRequest(
  val agent: Agent,
  val displayText: String,
  val prompt: Prompt?,
  val attachments: List<Blob>,
  val agentRunOption: AgentRunOption,
  val config: GenerationConfig? = null,
  val isMarkdown: Boolean = false,
)

/** The tab name of this mode in the tool window. */
fun ResponseMode.getDisplayName(): String = name

/** The response mode of the tab selected in this tool window, or null when none matches one. */
fun ToolWindow.getCurrentSelectedResponseMode(): ResponseMode? {
  val selected = contentManager.selectedContent?.displayName ?: return null
  return ResponseMode.entries.firstOrNull { it.getDisplayName() == selected }
}
