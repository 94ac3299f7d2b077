package com.android.studio.ml.bot.ui.compose.timeline

import com.google.aiplugin.agents.tools.plan.Plan

/** Whether a query is being answered (and can be stopped), with the agent's plan when it has one. */
sealed interface CancellableQueryState {
  sealed interface Running : CancellableQueryState {
    val modelMessage: String

    data class WithPlan(val plan: Plan, override val modelMessage: String) : Running

    data class WithoutPlan(override val modelMessage: String) : Running
  }

  sealed interface Idle : CancellableQueryState {
    data class WithPlan(val plan: Plan) : Idle

    data object WithoutPlan : Idle
  }

  /** Stop was asked for; the answer ends with [message]. */
  data class Stopping(val message: String) : CancellableQueryState
}
