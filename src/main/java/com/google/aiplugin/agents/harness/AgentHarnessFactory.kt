package com.google.aiplugin.agents.harness

/** Makes the harness that runs agents. */
class AgentHarnessFactory {
  /** A new harness for each run, since a harness keeps the state of its run. */
  val defaultHarness: DefaultAgentHarness
    get() = DefaultAgentHarness()

  companion object {
    val instance: AgentHarnessFactory = AgentHarnessFactory()
  }
}
