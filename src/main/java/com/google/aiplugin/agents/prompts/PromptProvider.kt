package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext

/** Gives the base prompt of an agent (system prompt and context); null for none. */
interface PromptProvider {
  suspend fun prompt(context: InvocationContext): Prompt?
}
