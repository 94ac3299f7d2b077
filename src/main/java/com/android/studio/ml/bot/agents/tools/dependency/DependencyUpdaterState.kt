package com.android.studio.ml.bot.agents.tools.dependency

/** Where a dependency update of the agent is. */
sealed class DependencyUpdaterState {
  data object Idle : DependencyUpdaterState()

  sealed class UpgradeResult : DependencyUpdaterState() {
    /** The listed artifacts were upgraded. */
    data class Upgraded(val artifacts: List<String>) : UpgradeResult()

    data class Failed(val reason: String) : UpgradeResult()
  }
}
