/*
 * Entry points differ by what starts a turn: a typed query with context and attachments, a ready
 * prompt, an agent run, a response made without the model, or a direct tool call. Every one takes
 * the conversation flow to emit into and the session to record in, and most also take the display
 * text shown as the user's side of the turn.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Runs chat turns: sends a query (or a prompt, or a tool call) to the model, and emits the request, the
 * streamed answer and its end into the conversation flow, recording each in the session.
 */
interface BotModel {
  /**
   * A typed query with its attachments, inline reference ranges and the optional context and agent
   * changes drawer states.
   */
  suspend fun converseAndPersist(
    query: String,
    project: Project,
    contextDrawerState: ContextDrawerState?,
    modelProvider: ModelProvider,
    displayText: String,
    attachments: List<Attachment>,
    inlineReferenceRanges: List<TextRange>,
    config: GenerationConfig?,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    responseMode: ResponseMode,
    agent: Agent,
    agentChangesDrawerState: AgentChangesDrawerState?,
  )

  /**
   * Sends a prompt that is already built instead of one made from a query.
   */
  suspend fun converseAndPersistPrompt(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    responseMode: ResponseMode,
    agent: Agent,
  )

  /**
   * The agent starts from initialPrompt when one is given; it may be null.
   */
  suspend fun runAgent(
    agent: Agent,
    project: Project,
    modelProvider: ModelProvider,
    displayText: String,
    attachments: List<Attachment>,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    initialPrompt: Prompt?,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  )

  /** Records [query] and a [response] made without the model (a slash command's answer). */
  suspend fun converseAndPersistWithResponse(
    query: String,
    response: String,
    config: GenerationConfig?,
    responseChunkFactory: (conversationId: String) -> SmlConversation.ResponseChunk,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
  )

  /**
   * Runs the tool on args directly, with no model request, and records the call in the session.
   */
  suspend fun invokeToolAndPersist(
    tool: Tool<*>,
    args: Map<String, Any?>,
    project: Project,
    displayText: String,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
  )
}
