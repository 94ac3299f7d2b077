package com.android.studio.ml.bot.agents.tools.dependency

import com.google.aiplugin.agents.ToolHandler
import kotlinx.coroutines.flow.StateFlow

/** The handler of the agent's dependency-update tool: it reports how far the update got. */
interface DependencyUpdater : ToolHandler {
  val state: StateFlow<DependencyUpdaterState>
}
