/*
 * Supplies the AIDA-backed chat model, an hourly rate-limited completion model, the transform
 * service, edit and completion listeners, and an error handler picked from flags. Readiness comes
 * from one lazily built AidaOnboardingState that every project's onboarding provider shares. When
 * external models are enabled, the onboarder comes from the models proxy provider, with
 * AidaModelOnboarder as the fallback. That fallback turns authentication state and the
 * onboarding-completed setting into a StateFlow. Feedback and action events go to the AIDA event
 * service with a per-call deadline, and any failure is only logged.
 */
package com.android.studio.ml.aida

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModelProvider.State
import com.android.studio.ml.ModelProviderDisposable
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.SmlCodeCompletionEventListener
import com.android.studio.ml.SmlCodeEditedListener
import com.android.studio.ml.aida.transform.AidaTransformService
import com.android.studio.ml.aistudio.GeminiErrorHandler
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.combineStateIn
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaOnboardingState
import com.android.studio.ml.bot.ui.compose.onboarding.aida.SimplifiedAidaOnboardingProvider
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.GeminiLoginPage
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.NoOpModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.studio.ml.modelproviders.ModelProviderConfigurable
import com.android.studio.ml.modelproviders.OpenProviderSettings
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.util.applicationScope
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly

/**
 * Every constructor parameter defaults to a global instance, so tests can inject replacements;
 * rateLimits is read once for the completion model and is not kept.
 */
class AidaModelProvider(
  rateLimits: RateLimits = com.android.studio.ml.aida.rateLimits,
  private val studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance(),
  private val geminiUserInfoProvider: GeminiUserInfoProvider = GeminiUserInfoProvider.current(),
  private val brandingProvider: ProductBrandingProvider =
    ProductBrandingProviderFactory.getInstance().forFirstParty(),
  private val appNameProvider: ApplicationNameProvider = ApplicationNameProvider.getInstance(),
  internal val authenticator: Authenticator = Authenticator.current(),
  private val appSettings: StudioBotAppSettings = StudioBotAppSettings.getInstance(),
) : ModelProvider {
  /**
   * Because modelConfig is a lambda, the user info and flags behind the provider name are read
   * when AidaModel calls it, not when this provider is built.
   */
  private val aidaModel =
    AidaModel(
      modelConfig = {
        AidaModel.DEFAULT_MODEL_CONFIG.copy(
          providerName =
            brandingProvider.getModelConfigProviderName(
              studioBotFlags,
              geminiUserInfoProvider.userInfo.value,
              "Gemini No-Cost Tier",
            )
        )
      }
    )

  override val model: Model
    get() {
      // The registry is queried on every access, so once the AI Code provider is registered its
      // model replaces aidaModel without rebuilding this provider.
      return ModelProvider.getProviderById(AI_CODE_ID)?.model ?: aidaModel
    }

  override val completionModel = AidaCompletionModel(rateLimits.completionsPerHour)

  override val transformService = AidaTransformService()

  /**
   * Serves as the deadline for both client-event RPCs below; only tests may change it.
   */
  var chatStreamDeadline: Duration = CHAT_STREAM_DEADLINE
    @TestOnly set

  /** Whether the model provider is actually "enabled" in the current context. */
  override fun isEnabled(): Boolean = true

  override val onboarder: ModelOnboarder
    get() {
      // With external models disabled, no onboarding UI is offered and a NoOpModelOnboarder is
      // returned on each access.
      return if (studioBotFlags.areExternalModelsEnabled()) {
        // Defer the onboarding UI to StudioModelsProxy.
        ModelProvider.getProviderById(MODELS_PROXY_ID)?.onboarder
          ?: AidaModelOnboarder().also {
            // A fresh AidaModelOnboarder, and a new warning, is produced on every access while the
            // proxy is missing.
            logger.warn(
              "Cannot find StudioModelsProxy. Falling back to AidaModelOnboarder. " +
                "This should happen only in the AIDA dogfood plugin."
            )
          }
      } else {
        NoOpModelOnboarder(null)
      }
    }

  /**
   * Lazy so the disposable service is looked up only on first use; the single instance is shared
   * by getState and all onboarding providers.
   */
  private val onboardingState: AidaOnboardingState by lazy {
    AidaOnboardingState(service<ModelProviderDisposable>())
  }

  /**
   * Each call builds a new provider around the shared state; its collaborators are fetched from
   * global services rather than the constructor parameters, except the project-level settings.
   */
  override fun createOnboardingProvider(project: Project): OnboardingProvider =
    SimplifiedAidaOnboardingProvider(
      state = onboardingState,
      authenticator = Authenticator.current(),
      backgroundDispatcher = Dispatchers.Default,
      applicationNameProvider = ApplicationNameProvider.getInstance(),
      appSettings = service<StudioBotAppSettings>(),
      studioBotProjectSettings = project.service<StudioBotProjectSettings>(),
      notificationService = StudioBotSettingsNotificationService.getInstance(),
    )

  /**
   * Only the ONBOARDED state counts as ready; every other state reports Onboarding with the
   * state's status-bar text.
   */
  override fun getState(): State =
      if (onboardingState.currentState.value == OnboardingState.State.ONBOARDED) {
        State.Ready
      } else {
        State.Onboarding(onboardingState.statusBarDescription)
      }

  override fun displayName() = "Codey"

  override val id = ID

  override val completionEventListener: SmlCodeCompletionEventListener
    get() = AidaCompletionEventListener.getInstance()

  override val codeEditedListener: SmlCodeEditedListener
    get() = AidaCodeEditedListener.getInstance()

  override fun reportClientEvent(event: ChatBotEvent) {
    // Event types other than feedback and invoked actions are ignored.
    when (event) {
      is ChatBotEvent.UserFeedback -> sendFeedback(event)
      is ChatBotEvent.ActionInvoked -> logUserInteraction(event)
      else -> {}
    }
  }

  private fun logUserInteraction(action: ChatBotEvent.ActionInvoked) {
    // Invoked actions are dropped when analytics is not opted in, whereas sendFeedback has no such
    // check.
    if (!isAnalyticsOptedIn()) return
    val req = AidaProtoUtils.registerChatEventRequest(action)
    try {
      // The deadline is converted to milliseconds, so a deadline of 1.5 seconds becomes 1500 ms
      // for this single call.
      AidaEndpoint.getInstance().eventServiceStub.withDeadlineAfter(
        chatStreamDeadline.inWholeMilliseconds,
        TimeUnit.MILLISECONDS,
      )
        .registerClientEvent(req)
    } catch (e: Exception) {
      // Any exception, including a deadline expiry, stops here, so reporting never fails the
      // caller.
      logger.info("could not log follow-up action", e)
    }
  }

  private fun sendFeedback(feedback: ChatBotEvent.UserFeedback) {
    val req = AidaProtoUtils.registerChatEventRequest(feedback)
    try {
      AidaEndpoint.getInstance().eventServiceStub.withDeadlineAfter(
        chatStreamDeadline.inWholeMilliseconds,
        TimeUnit.MILLISECONDS,
      )
        .registerClientEvent(req)
    } catch (e: Exception) {
      logger.info("could not log sentiment", e)
    }
  }

  private fun useAiCode() = studioBotFlags.isAiCodeBackendEnabled()

  /**
   * The flag is read through StudioBotFlags.getInstance() rather than the injected studioBotFlags.
   * A null chat model or config, or any provider class other than "Google AI Studio", yields
   * AidaErrorHandler.
   */
  override val errorHandler: ErrorHandler
    get() =
      if (StudioBotFlags.getInstance().isBringYourOwnKeyEnabled) {
        val chatModel = ChatModelManager.getInstance().getCurrentChatModelOrDefault()
        when (chatModel?.config()?.providerClass) {
          "Google AI Studio" -> GeminiErrorHandler()
          else -> AidaErrorHandler()
        }
      } else {
        AidaErrorHandler()
      }

  private val logger = Logger.getInstance(AidaModelProvider::class.java)

  /** A [ModelOnboarder] that onboards users to Gemini when StudioModelsProxy is not available. */
  inner class AidaModelOnboarder : ModelOnboarder {

    // Held in applicationScope and recomputed whenever either the auth state or the completed flag
    // emits, so sign-out turns Complete back into Incomplete.
    override val state: StateFlow<ModelOnboarder.State> =
      combineStateIn(applicationScope, authenticator.authenticationState, appSettings.isOnboardingCompleted) { authenticationState, isOnboardingCompleted ->
        computeState(authenticationState, isOnboardingCompleted)
      }

    @Composable
    override fun OnboardingUi(project: Project, modifier: Modifier, onCancel: (() -> Unit)?) {
      // Collecting both flows as Compose state recomposes the login page when sign-in status or
      // user info changes.
      val authState by authenticator.authenticationState.collectAsState()
      val userInfo by geminiUserInfoProvider.userInfo.collectAsState()
      // Next stays null, and is presumably hidden or disabled, until the user is authorized;
      // pressing it sets the completed flag, and together with authorization that makes
      // computeState return Complete.
      val onLoginCompleted: (() -> Unit)? =
        if (Authenticator.AuthState.isAuthorized(authState)) {
          // On Google account connect, we finish the onboarding flow.
          { appSettings.setIsOnboardingCompleted(true) }
        } else null
      GeminiLoginPage(
        studioBotFlags = studioBotFlags,
        appNameProvider = appNameProvider,
        authState = authState,
        userInfo = userInfo,
        onLoginClick = {
          applicationScope.launch {
            completeOnboarding(this@AidaModelProvider)
          }
        },
        onLocalModelClick = {
          applicationScope.launch(Dispatchers.EDT) {
            ModelProviderConfigurable.openSettings(
              project,
              OpenProviderSettings.WithProviderType(ProviderType.LOCAL),
            )
          }
        },
        onRemoteModelClick = {
          applicationScope.launch(Dispatchers.EDT) {
            ModelProviderConfigurable.openSettings(
              project,
              OpenProviderSettings.WithProviderType(ProviderType.REMOTE),
            )
          }
        },
        onAIStudioModelClick = {
          applicationScope.launch(Dispatchers.EDT) {
            ModelProviderConfigurable.openSettings(
              project,
              OpenProviderSettings.WithProviderType(ProviderType.AI_STUDIO),
            )
          }
        },
        onNextClick = onLoginCompleted,
        onCancelClick = onCancel,
        termsAccepted = false,
        modifier = modifier,
      )
    }

    // Both conditions are required: an authorized user who has not pressed Next, or a finished
    // flag with signed-out auth, both give Incomplete.
    private fun computeState(
      authenticationState: Authenticator.AuthState,
      isOnboardingCompleted: Boolean,
    ): ModelOnboarder.State {
      return if (
        Authenticator.AuthState.isAuthorized(authenticationState) && isOnboardingCompleted) {
        ModelOnboarder.State.Complete(this@AidaModelProvider)
      } else {
        ModelOnboarder.State.Incomplete
      }
    }
  }

  companion object {
    /**
     * This value is also exposed as the provider's id.
     */
    const val ID = "com.android.studio.ml.AidaModel"

    /** The ID of the models proxy provider. */
    private const val MODELS_PROXY_ID = "com.android.studio.ml.StudioModelsProxy"

    /** The ID of the AI Code model provider. */
    private const val AI_CODE_ID = "com.android.studio.ml.aicode.AiCodeModelProvider"
  }
}
