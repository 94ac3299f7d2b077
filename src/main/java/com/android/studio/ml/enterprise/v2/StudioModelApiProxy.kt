/*
 * Exposes a Gemini enterprise model provider whose availability is derived entirely from the
 * onboarding controller's session state. The controller's session flow is mapped into this
 * provider's own state flow inside the supplied coroutine scope. A session that is not incomplete
 * maps to Unavailable. An incomplete session maps to an OnboardingRequired prompt whose message
 * and optional action id depend on why it is incomplete. Model selection is left to the
 * interface's default behaviour.
 */
package com.android.studio.ml.enterprise.v2

import com.android.studio.ml.ChatModelProviderCoroutineScopeService
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.ui.OnboardingUiState
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow

/** Model API Provider for Gemini Enterprise users. */
class StudioModelApiProxy
/**
 * Both parameters default to the shared chat-provider scope and the controller singleton. The
 * controller is passed as a function and is invoked once, while state is built during
 * construction.
 */
internal constructor(
  coroutineScope: CoroutineScope =
    ChatModelProviderCoroutineScopeService.getInstance().coroutineScope,
  private val onboardingController: () -> StudioModelsOnboardingController = {
    StudioModelsOnboardingController.getInstance()
  },
) : ModelApiProvider {
  override val id: String = ID
  override val name: String = NAME
  // With SharingStarted.Eagerly, collection starts at construction, so the value follows
  // sessionState for as long as coroutineScope stays active.
  override val state: StateFlow<ModelApiProviderState> =
    onboardingController()
      .sessionState
      .mapStateIn(coroutineScope, SharingStarted.Eagerly) { sessionState ->
        if (sessionState !is GeminiUserSessionState.Incomplete) {
          // Return the placeholder "Unavailable" state whenever the session isn't incomplete.
          return@mapStateIn ModelApiProviderState.Unavailable
        }

        val reason = sessionState.reason
        // This is null for every reason except OnboardingIncomplete, so for Unauthorized or any
        // other reason the enterprise branch below cannot match.
        val incompleteState: GeminiUserResolver.UserInfoState? =
          (reason as? GeminiUserSessionState.IncompleteReason.OnboardingIncomplete)
            ?.rawUserInfoState
        // Unauthorized is tested first, so a signed-out user always gets the LOGIN action. A
        // pending enterprise onboarding, or a resolved Enterprise user, gets SELECT_GCP_PROJECT.
        // Everything else gets a prompt with no action id.
        if (reason is GeminiUserSessionState.IncompleteReason.Unauthorized) {
          // need to login before we know what type of user you are
          ModelApiProviderState.OnboardingRequired(
            id,
            SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step1.signIn.text"),
            OnboardingUiState.StudioModels.Action.LOGIN.id,
          )
        } else if (
          incompleteState is GeminiUserResolver.UserInfoState.EnterpriseOnboardingPending ||
            (incompleteState is GeminiUserResolver.UserInfoState.Resolved &&
              incompleteState.userInfo is GeminiUserInfo.Enterprise)
        ) {
          // We know you are either: enterprise or enterpriseAdmin.
          ModelApiProviderState.OnboardingRequired(
            id,
            SmlBundle.message("sml.studiobot.onboarding.gcp.project.selection.label"),
            OnboardingUiState.StudioModels.Action.SELECT_GCP_PROJECT.id,
          )
        } else {
          // The user type is unknown, so the prompt is not specific.
          ModelApiProviderState.OnboardingRequired(
            id,
            SmlBundle.message("sml.studiobot.timeline.query.modelPicker.setUpGemini"),
          )
        }
      }

  // Returns the ModelApiProvider default result unchanged.
  override fun inferModelSet(): Map<ModelSlot, ModelId>? {
    return super.inferModelSet()
  }

  companion object {
    /**
     * Used as this provider's id, which is also the first argument of every OnboardingRequired
     * state built above.
     */
    const val ID = "com.android.studio.ml.enterprise.v2.StudioModelApiProxy"
    const val NAME = "Gemini"
  }
}
