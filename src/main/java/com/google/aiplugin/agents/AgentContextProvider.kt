package com.google.aiplugin.agents

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Adds a piece of project context (e.g. an AGENTS.md file) to the agent's system prompt. */
interface AgentContextProvider {
  /**
   * True when the context is offered as a reference the agent may look up rather than as prompt
   * text; null when it does not say.
   */
  val asReference: Boolean?
    get() = null

  /** The context text, or null when there is none for [project]. */
  suspend fun getContext(project: Project): String?

  companion object {
    val EP_NAME: ExtensionPointName<AgentContextProvider> =
      ExtensionPointName.create("com.google.aiplugin.agents.agentContextProvider")
  }
}
