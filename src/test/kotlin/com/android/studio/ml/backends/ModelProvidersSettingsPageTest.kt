/*
 * Drives the Model Providers settings page as a user would, with a ModelServer standing in for a
 * remote OpenAI-compatible service. Swing work runs on the event dispatch thread through onEdt. A
 * remote provider is added, its URL and key fields are filled, models are fetched, the
 * standin-model box is ticked and the settings are applied. The saved provider is then looked up,
 * the test waits until the OpenAI chat provider offers that provider's model, and the model is
 * asked a question. Last, applying a second remote provider with nothing filled in must be
 * rejected.
 */
package com.android.studio.ml.backends

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.ModelProviderConfigurable
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.options.ConfigurationException
import java.awt.Component
import java.awt.Container
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ide.SettingsDialog
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The Model Providers settings page: a provider set up there answers chat questions. */
class ModelProvidersSettingsPageTest {
  init {
    TestIde.application()
  }

  /**
   * Depth-first search of the component tree that returns every component of the given type
   * passing where, each parent before its children.
   */
  private fun <T : Component> Container.find(type: Class<T>, where: (T) -> Boolean = { true }): List<T> =
    components.flatMap { c -> (if (type.isInstance(c) && where(type.cast(c))) listOf(type.cast(c)) else emptyList()) + ((c as? Container)?.find(type, where) ?: emptyList()) }

  /**
   * Runs block on the event dispatch thread and hands back its value once invokeAndWait returns.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  @Test
  fun `a remote provider added on the page answers a chat question`() {
    ModelServer().start().use { server -> check(server) }
  }

  private fun check(server: ModelServer) {
    val entry = SettingsDialog.entries().single { it.name == "Model Providers" }
    val page = entry.make(null) as ModelProviderConfigurable
    val root = onEdt { page.createComponent() as Container }
    onEdt { page.add(ProviderType.REMOTE) }
    onEdt {
      // JPasswordField is a subclass of JTextField, so password fields are excluded to reach the
      // URL field; first takes the first plain text field.
      root.find(JTextField::class.java) { it !is JPasswordField }.first().text = "${server.baseUrl}/v1"
      root.find(JPasswordField::class.java).single().text = "sk-page"
      // Typing alone marks the page modified, before anything is applied.
      assertTrue(page.isModified)
      root.find(JButton::class.java) { it.text == "Fetch Models" }.single().doClick()
    }
    // Polls for the standin-model checkbox every 100 ms, up to 100 times, which is about ten
    // seconds; !! fails the test if it never appears.
    val box = (1..100).firstNotNullOfOrNull { Thread.sleep(100); onEdt { root.find(JCheckBox::class.java) { it.text == "standin-model" }.firstOrNull() } }!!
    onEdt {
      box.doClick()
      page.apply()
    }

    // last assumes the provider just applied is saved after any others.
    val provider = ModelDataStateManager.getInstance().loadState().last()
    val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
    // Each config's providerName holds the provider's UUID, which picks out the new provider's
    // models.
    runBlocking { withTimeout(5000) { openAi.v1State.first { s -> s is ChatModelProviderState.Available && s.configs.any { it.providerName == provider.providerUUID } } } }
    val model = ChatModelProvider.getModel(ModelId.Custom("openai", provider.providerUUID, "standin-model"))!!
    val prompt = PromptBuilderImpl(null).apply { userMessage { text("Which layout should I use?", emptyList()) } }.build()
    val answer = runBlocking { model.generateContent(prompt, GenerationConfig()).toList() }.filterIsInstance<Content.TextContent>()
    assertEquals("You asked: Which layout should I use?", answer.joinToString("") { it.text })

    onEdt {
      page.add(ProviderType.REMOTE)
      // The second provider has neither a URL nor models, so apply throws ConfigurationException.
      assertThrows(ConfigurationException::class.java) { page.apply() }
    }
  }
}
