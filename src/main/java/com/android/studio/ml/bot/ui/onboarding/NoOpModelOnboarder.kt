package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.ModelProvider
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * An onboarder with nothing to show: complete for [modelProvider] when one is given, else never
 * complete.
 */
class NoOpModelOnboarder(modelProvider: ModelProvider? = null) : ModelOnboarder {
  override val state: StateFlow<ModelOnboarder.State> =
    MutableStateFlow(modelProvider?.let { ModelOnboarder.State.Complete(it) } ?: ModelOnboarder.State.Incomplete)

  @Composable override fun OnboardingUi(project: Project, modifier: Modifier, onCancel: (() -> Unit)?) {}
}
