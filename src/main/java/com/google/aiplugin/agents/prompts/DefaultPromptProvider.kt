package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext

/** The default agent system prompt with the project's context ([SystemPrompt.defaultAgent]). */
class DefaultPromptProvider : PromptProvider {
  override suspend fun prompt(context: InvocationContext): Prompt = SystemPrompt(context.project).defaultAgent()
}
