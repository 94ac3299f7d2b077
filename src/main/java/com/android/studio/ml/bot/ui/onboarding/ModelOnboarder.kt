package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.ModelProvider
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** Takes the user through what a [ModelProvider] needs before its model can be used. */
interface ModelOnboarder {
  val state: StateFlow<State>

  @Composable fun OnboardingUi(project: Project, modifier: Modifier, onCancel: (() -> Unit)?)

  sealed interface State {
    /** Onboarding is done; [modelProvider] is ready to use. */
    class Complete(val modelProvider: ModelProvider) : State

    object Incomplete : State

    companion object {
      fun isComplete(state: State): Boolean = state is Complete

      @OptIn(kotlin.contracts.ExperimentalContracts::class)
      @JvmName("isCompleteState")
      fun State.isComplete(): Boolean {
        kotlin.contracts.contract { returns(true) implies (this@isComplete is Complete) }
        return this is Complete
      }
    }
  }
}
