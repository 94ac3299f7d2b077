package com.google.aiplugin.agents.prompts

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.AgentContextProvider
import com.google.studiobot.agentsdk.conversations.DEFAULT_SYSTEM_PROMPT
import com.google.studiobot.agentsdk.skills.SkillsPrompt
import com.intellij.openapi.project.Project

class SystemPrompt(val project: Project) {
  suspend fun defaultAgent(systemBuilderAction: PromptBuilder.MessageBuilder.() -> Unit = {}): Prompt =
    buildPromptWithContext(DEFAULT_SYSTEM_PROMPT, systemBuilderAction)

  suspend fun buildPromptWithContext(
    mainSystemPrompt: String,
    systemBuilderAction: PromptBuilder.MessageBuilder.() -> Unit = {},
  ): Prompt {

    val systemMessagePromptPrefix = SkillsPrompt.getSystemMessagePrompt(project)

    val builder = PromptBuilderImpl(project)
    builder.systemMessage {
      text(
        buildString {
          append('\n')
          append(mainSystemPrompt)
          // The skills prompt is appended only when present, after the main prompt on a new line.
          systemMessagePromptPrefix?.let { prompt ->
            append('\n')
            append(prompt)
          }
        },
        emptyList(),
        null
      )
      // Caller additions land in the same system message, after the combined text.
      systemBuilderAction()
    }

    AgentContextProvider.EP_NAME.extensionList.forEach {
      // With IDE history events in context, only providers not used as references contribute context
      val include = if (StudioBotFlags.getInstance().isIdeHistoryEventsInContext) it.asReference == false else true
      if (!include) return@forEach
      // Providers that return null add no context message.
      it.getContext(project)?.let { contextProviderText ->
        builder.context {
          // take() keeps the first MAX_CONTEXT_PER_PROVIDER characters, so a 5000-character
          // provider result is cut to 2000.
          text(contextProviderText.take(MAX_CONTEXT_PER_PROVIDER), emptyList())
        }
      }
    }

    return builder.build().also {
      val fileUsed = it.messages.any { it.chunks.any { it.filesUsed.isNotEmpty() } }
      val fileAttached = it.messages.any { (it as? Prompt.ContextMessage)?.files?.any { file -> file.attachedByUser } ?: false }
      // Building still finishes first so the check sees every message, including any chunks added
      // by the caller's builder action. If any chunk used files, or the user attached a file to a
      // context message, and context sharing is off, error() throws IllegalStateException.
      if ((fileUsed || fileAttached) && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
      }
    }
  }

  companion object {
    const val MAX_CONTEXT_PER_PROVIDER = 2000

    private fun String.toTextChunks(): List<Prompt.TextChunk> = this.let {
      listOf(
        Prompt.TextChunk(
          it,
          listOf(),
          null
        )
      )
    }
  }
}
