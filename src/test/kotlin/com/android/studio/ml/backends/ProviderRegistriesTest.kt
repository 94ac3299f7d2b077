/*
 * Checks the two model-provider registries and how the first-party entry moves through its states.
 * The chat registry must hold the OpenAI, Anthropic and first-party proxy entries, and the proxy's
 * state goes from SignInRequired to OnboardingRequired to Available as the test logs in and sets
 * the onboarding flag. The active model provider follows the same path, and branding picks a
 * product name from a config's provider class. The agent registry's proxy is checked separately:
 * it asks for login while signed out and asks for something else once signed in. Both tests change
 * global sign-in state, so each one ends logged out.
 */
package com.android.studio.ml.backends

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.backends.aicode.AiCodeModelProvider
import com.android.studio.ml.backends.anthropic.AnthropicChatModelProvider
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.enterprise.StudioModelsProxy
import com.android.studio.ml.enterprise.v2.StudioModelApiProxy
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.ui.OnboardingUiState
import com.android.tools.idea.studiobot.ModelConfig
import com.google.studiobot.agentsdk.models.ModelId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The two provider registries as plugin.xml fills them, the first-party entry through sign-in, and branding. */
class ProviderRegistriesTest {
  /**
   * JUnit 5 makes a new instance for each test method by default, so this runs before every test
   * and before any registry is read.
   */
  init {
    TestIde.application()
  }

  @Test
  fun `registries list the providers, the first-party entry follows sign-in and onboarding, branding follows the provider`() {
    val chatProviders = ChatModelProvider.allProviders
    assertTrue(chatProviders.any { it is OpenAiChatModelProvider } && chatProviders.any { it is AnthropicChatModelProvider })
    // single() fails the test if the chat registry holds no proxy or holds more than one.
    val proxy = chatProviders.filterIsInstance<StudioModelsProxy>().single()
    // Looking a provider up by id must return the very instance registered on the extension point,
    // not a copy.
    assertSame(ModelProvider.getProviderById(AiCodeModelProvider.ID), ModelProvider.EP_NAME.extensionList.single { it is AiCodeModelProvider })
    assertTrue(ChatModelProvider.isProviderClassFirstParty(StudioModelsProxy.NAME))
    assertFalse(ChatModelProvider.isProviderClassFirstParty(OpenAiChatModelProvider.PROVIDER_CLASS))

    // Waits at most 5000 ms for the first proxy state that matches the predicate. If the current
    // state already matches, it returns at once. Otherwise the timeout throws and the test fails.
    fun state(until: (ChatModelProviderState) -> Boolean) = runBlocking { withTimeout(5000) { proxy.v1State.first(until) } }
    // Kept so the end of the test can put the onboarding flag back.
    val onboarded = StudioBotAppSettings.getInstance().isOnboardingCompleted.value
    // Logging out and clearing the onboarding flag sets up the starting state, SignInRequired.
    Authenticator.current().logOut()
    StudioBotAppSettings.getInstance().setIsOnboardingCompleted(false)
    state { it is ChatModelProviderState.SignInRequired }
    // While sign-in is required, the proxy offers no model, even under its own default id.
    assertEquals(null, proxy.getModel(ModelId.Default(StudioModelsProxy.NAME)))
    Authenticator.current().logIn()
    // Onboarding is still off after login, so the next state must be OnboardingRequired. Sign-in
    // is checked before onboarding.
    state { it is ChatModelProviderState.OnboardingRequired }
    StudioBotAppSettings.getInstance().setIsOnboardingCompleted(true)
    // The cast cannot fail, because the predicate only accepts Available.
    val available = state { it is ChatModelProviderState.Available } as ChatModelProviderState.Available
    val aiCode = ModelProvider.getProviderById(AiCodeModelProvider.ID)!!
    // Once available, the proxy shows exactly one config, and its provider class is "AICode".
    assertEquals(listOf("AICode"), available.configs.map { it.providerClass })
    // assertSame checks that the proxy hands out the AiCode provider's own model object.
    assertSame(aiCode.model, proxy.getModel(ModelId.Default("AICode")))
    assertSame(ModelProvider.State.Ready, proxy.getState())
    val active = ActiveModelProvider.getInstance().modelProvider
    // The active provider is compared by identity, so it must become this exact AiCode instance.
    runBlocking { withTimeout(5000) { active.first { it === aiCode } } }
    Authenticator.current().logOut()
    state { it is ChatModelProviderState.SignInRequired }
    // Logging out must clear the active provider back to null.
    runBlocking { withTimeout(5000) { active.first { it == null } } }
    StudioBotAppSettings.getInstance().setIsOnboardingCompleted(onboarded)

    val branding = DefaultBrandingProviderFactory
    // The first-party provider class and a null config both map to "Gemini". The "openai" class
    // maps to "AI Assistant".
    assertEquals("Gemini", branding.forModel(ModelConfig(providerClass = StudioModelsProxy.NAME)).productName)
    assertEquals("AI Assistant", branding.forModel(ModelConfig(providerClass = "openai")).productName)
    assertEquals("Gemini", branding.forModel(null).productName)
  }

  @Test
  fun `the agent's first-party entry asks to sign in, then to set up`() {
    // The agent's entry lives on the ModelApiProvider extension point, apart from the chat
    // registry above.
    val proxy = ModelApiProvider.EP_NAME.extensionList.filterIsInstance<StudioModelApiProxy>().single()
    // Same wait-with-timeout helper, but over the agent proxy's state flow.
    fun state(until: (ModelApiProviderState) -> Boolean) = runBlocking { withTimeout(5000) { proxy.state.first(until) } }
    Authenticator.current().logOut()
    val signIn = state { it is ModelApiProviderState.OnboardingRequired } as ModelApiProviderState.OnboardingRequired
    // Compares both values at once as a pair: which provider is asking and which action it asks
    // for.
    assertEquals(StudioModelApiProxy.ID to OnboardingUiState.StudioModels.Action.LOGIN.id, signIn.providerId to signIn.actionId)
    Authenticator.current().logIn()
    // Any state passes except an onboarding request for login. For example, OnboardingRequired
    // with a different action passes.
    state { it !is ModelApiProviderState.OnboardingRequired || it.actionId != OnboardingUiState.StudioModels.Action.LOGIN.id }
    // Leaves the authenticator logged out for whatever runs next.
    Authenticator.current().logOut()
  }
}
