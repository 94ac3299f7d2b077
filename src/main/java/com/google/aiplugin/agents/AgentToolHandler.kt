package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import kotlinx.coroutines.flow.Flow

/** Runs one call of an [AgentTool] as a sub-agent in [invocationContext]. */
interface AgentToolHandler {
  suspend fun run(invocationContext: InvocationContext): Flow<Content>
}
