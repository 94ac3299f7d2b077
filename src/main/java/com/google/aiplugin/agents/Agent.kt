package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/** An agent: answers a prompt, calling tools as it goes. */
interface Agent {
  suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content>

  /** Whether the agent keeps the conversation history itself, so callers send only the new turn. */
  val managesOwnPromptHistory: Boolean
    get() = false
}
