/*
 * Presents Gemini as a model provider whose availability depends on the onboarding controller's
 * state. The inner onboarder passes that controller's state flow through unchanged. v1State joins
 * it with the authenticator's state, so the provider status follows changes in either one. The
 * model, completion model and provider state are read fresh from the completed onboarding's
 * provider on each access, with fallbacks while onboarding is incomplete.
 */
package com.android.studio.ml.enterprise

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatModelProviderCoroutineScopeService
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.FirstPartyChatModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.combineStateIn
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.onboarding.common.login.StudioModelsOnboardingControllerV1
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StubModel
import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.jewel.ui.component.Text

/**
 * Flags are passed as a function so the instance is looked up on each isEnabled call rather than
 * once at construction.
 */
class StudioModelsProxy(
  private val studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance() },
  authenticator: Authenticator = Authenticator.current(),
  coroutineScope: CoroutineScope = ChatModelProviderCoroutineScopeService.getInstance().coroutineScope,
) : ModelProvider, FirstPartyChatModelProvider {
  companion object {
    const val NAME = "Gemini"
    const val ID = "com.android.studio.ml.StudioModelsProxy"
  }

  override val name = "Gemini"
  override val id = "com.android.studio.ml.StudioModelsProxy"
  override val onboarder: ModelOnboarder = StudioModelsOnboarder()

  // Initialisers run in declaration order, so onboarder must stay declared above this property or
  // its state would be read before it is assigned.
  override val v1State: StateFlow<ChatModelProviderState> =
    combineStateIn(coroutineScope, authenticator.authenticationState, onboarder.state) { authState, onboarderState ->
      computeState(authState, onboarderState)
    }

  // After onboarding completes, a request whose providerClass differs from the onboarded model's
  // config still gets null; only providerClass is compared.
  override fun getModel(modelId: ModelId): Model? {
    val onboardingState = onboarder.state.value
    return if (ModelOnboarder.State.isComplete(onboardingState)) {
      val model = (onboardingState as ModelOnboarder.State.Complete).modelProvider.model
      if (model.config().providerClass == modelId.providerClass) model else null
    } else {
      null
    }
  }

  // A completed onboarding wins regardless of auth state; otherwise profile info means sign-in is
  // done and setup is needed, and anything else asks for sign-in.
  private fun computeState(
    authState: Authenticator.AuthState,
    onboarderState: ModelOnboarder.State,
  ): ChatModelProviderState = when {
    ModelOnboarder.State.isComplete(onboarderState) ->
      ChatModelProviderState.Available(listOf((onboarderState as ModelOnboarder.State.Complete).modelProvider.model.config()))
    Authenticator.AuthState.hasProfileInfo(authState) ->
      ChatModelProviderState.OnboardingRequired(onboarder, SmlBundle.message("sml.studiobot.timeline.query.modelPicker.setUpGemini"))
    else -> ChatModelProviderState.SignInRequired(SmlBundle.message("sml.studiobot.timeline.query.modelPicker.signInToGoogle"))
  }

  inner class StudioModelsOnboarder(
    private val controller: StudioModelsOnboardingControllerV1 = StudioModelsOnboardingControllerV1.getInstance()
  ) : ModelOnboarder {
    /**
     * The controller's own flow is exposed, so v1State, getModel and onboardedModel all observe
     * the controller directly.
     */
    override val state: StateFlow<ModelOnboarder.State> = controller.onboardingState

    // Onboarding is driven by the controller; this UI is never expected to be shown.
    @Composable override fun OnboardingUi(project: Project, modifier: Modifier, onCancel: (() -> Unit)?) {
      Text("StudioModelsOnboarder should not be rendered")
    }
  }

  // This getter is evaluated on every access, so the members below always reflect the current
  // onboarding state.
  private val onboardedModel: ModelProvider?
    get() = when (val state = onboarder.state.value) {
      is ModelOnboarder.State.Complete -> state.modelProvider
      is ModelOnboarder.State.Incomplete -> null
    }

  // While onboarding is incomplete, callers get a new StubModel on each read.
  override val model: Model
    get() = onboardedModel?.model ?: StubModel()

  override val completionModel: CompletionModel?
    get() = onboardedModel?.completionModel

  override fun isEnabled(): Boolean =
    studioBotFlags().areExternalModelsEnabled()

  // Until onboarding completes, this reports an Onboarding state.
  override fun getState(): ModelProvider.State =
    onboardedModel?.getState() ?: ModelProvider.State.Onboarding()
}
