/*
 * Implements the project-level chat entry points: it reports whether a query can be accepted,
 * sends prompts to the bot and stages queries for the user to send. Readiness comes from the
 * conversation manager's state when the V2 UI flag is on, and otherwise from a timeline
 * controller's state. Both send methods log a BotInvoked metric first and then hand the prompt to
 * BotToolWindowService's pinned session. Staging passes the text and attachments to the tool
 * window without sending anything.
 */
package com.android.studio.ml.api

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ChatBotEvent.EntryPoint
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.jvm.JvmStatic

@Service(Service.Level.PROJECT)
class ChatServiceImpl(private val project: Project) : ChatService {
  /**
   * With the V2 UI, the only requirement is that conversations are Loaded. Otherwise planning mode
   * always reads the agent timeline and ignores responseMode.
   */
  override fun isReadyToReceiveQuery(responseMode: ResponseMode): Boolean {
    val flags = StudioBotFlags.getInstance()
    return if (flags.isV2UiEnabled) {
      project.service<ConversationManager>().conversationsState.value is ConversationsState.Loaded
    } else {
      val timelineState =
        if (flags.isPlanningModeEnabled) {
          project.service<ComposeAgentTimelineController>().timelineState.value
        } else {
          when (responseMode) {
            ResponseMode.Chat -> project.service<ComposeChatTimelineController>().timelineState.value
            ResponseMode.Agent -> project.service<ComposeAgentTimelineController>().timelineState.value
          }
        }
      // Any state other than Content, or a Content timeline that is still receiving a response,
      // gives false.
      timelineState is TimelineState.Content && !timelineState.isBusyReceiving
    }
  }

  override fun sendChatQuery(
    prompt: Prompt,
    entryPoint: EntryPoint,
    displayText: String?,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  ) {
    // The last message must be a UserMessage. If it is not, error throws IllegalStateException
    // before any metric is logged.
    if (prompt.lastMessage() !is Prompt.UserMessage) {
      error("The last message in the prompt should be a user message.")
    }

    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotInvoked(entryPoint))
    // When displayText is null, the query string of the last message is shown in the chat instead.
    val chatDisplayText = displayText ?: prompt.lastMessage().queryString()
    project
      .service<BotToolWindowService>()
      .runAgentOnPinnedSession(prompt, chatDisplayText, config, isMarkdown)
  }

  /**
   * Unlike sendChatQuery, this builds the prompt from the raw query and passes the query itself as
   * display text. It omits isMarkdown, so the callee's default applies.
   */
  override fun sendConfiguredChatQuery(query: String, entryPoint: EntryPoint, config: GenerationConfig?) {
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotInvoked(entryPoint))
    // Build a bare bones prompt from the user message with no other context items.
    val prompt =
      PromptBuilderImpl(project)
        .apply { userMessage { text(query, emptyList()) } }
        .build()

    // Context counts as present if any chunk lists files it used, or if any ContextMessage holds a
    // file the user did not attach.
    val containsContext =
      prompt.messages.any { message ->
        message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } || (message is Prompt.ContextMessage && message.files.any { file -> !file.attachedByUser })
      }

    // The BotInvoked metric has already been logged by this point, so a rejected query is still
    // counted as an invocation.
    if (containsContext && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      error(
        "User has not enabled context sharing. This setting must be checked before " +
          "building a prompt that used any files as context.",
      )
    }

    project.service<BotToolWindowService>().runAgentOnPinnedSession(prompt, query, config)
  }

  /**
   * The prompt and attachments are only placed in the tool window for the user. Nothing is sent to
   * the model here.
   */
  override fun stageChatQuery(prompt: String, entryPoint: EntryPoint, attachments: List<Blob>) {
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotInvoked(entryPoint))
    project.service<BotToolWindowService>().stageQueryInToolWindow(prompt, attachments)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ChatServiceImpl = project.service()
  }
}
