package com.android.studio.ml.backends

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.backends.local.gemma.GemmaChatModelProvider
import com.android.studio.ml.backends.local.gemma.LocalGemmaModel
import com.android.studio.ml.modelproviders.ModelProviderConfigurable
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerConfig
import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerManager
import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.ActionLink
import java.awt.Component
import java.awt.Container
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import javax.swing.JCheckBox
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.ide.SettingsDialog
import standin.modelserver.LlamaServerExecutable
import standin.modelserver.ModelServer
import standin.modelserver.StandInResponse
import testsupport.TestIde

/** Local Gemma set up on the settings page: its files downloaded there, then asked through llama-server. */
class LocalGemmaTest {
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
   * result stays null until invokeAndWait returns, after which it holds block's value; the cast
   * hands it back typed.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  @Test
  fun `a Gemma model downloaded on the settings page answers through llama-server`() {
    // use closes the download site even when check throws.
    ModelServer().start().use { site -> check(site) }
  }

  private fun check(site: ModelServer) {
    val model = LocalGemmaModel.GEMMA_4_E2B
    System.setProperty(LocalGemmaModel.DOWNLOAD_BASE_URL_PROPERTY, site.baseUrl)
    // Each file is served at the path part of its download URL, with the body gguf: followed by
    // its name.
    model.ggufFiles.forEach { file -> site.addRoute("GET", URI(model.downloadUrlBase + file).path) { StandInResponse(body = "gguf:$file") } }
    val dir = Files.createTempDirectory("gemma-page")
    System.setProperty(LlamaServerConfig.SERVER_PATH_PROPERTY, LlamaServerExecutable.install(dir.resolve("bin")).toString())
    // Binding port 0 picks a free port, and use releases it at once so llama-server can bind it.
    System.setProperty(LlamaServerConfig.PORT_PROPERTY, ServerSocket(0).use { it.localPort }.toString())

    val manager = ModelDataStateManager.getInstance()
    // Removes any saved Gemma provider, so the one added on the page below is the only Gemma
    // provider.
    manager.saveState(manager.loadState().filter { it.providerType != ProviderType.GEMMA })
    val page = SettingsDialog.entries().single { it.name == "Model Providers" }.make(null) as ModelProviderConfigurable
    val root = onEdt { page.createComponent() as Container }
    onEdt {
      page.add(ProviderType.GEMMA)
      // single assumes the page shows exactly one path field, the new Gemma provider's.
      root.find(TextFieldWithBrowseButton::class.java).single().text = dir.resolve("models").toString()
      root.find(JCheckBox::class.java) { it.text == model.displayName }.single().doClick()
      page.apply()
    }
    // Runs in its own event-thread call, after apply has returned.
    onEdt { root.find(ActionLink::class.java) { it.text == "Download" }.first().doClick() }

    val gemma = ChatModelProvider.allProviders.filterIsInstance<GemmaChatModelProvider>().single()
    // Waits up to 20 seconds for the downloaded model to make the provider Available.
    val state = runBlocking { withTimeout(20_000) { gemma.v1State.first { it is ChatModelProviderState.Available } } } as ChatModelProviderState.Available
    val provider = ModelDataStateManager.getInstance().loadState().single { it.providerType == ProviderType.GEMMA }
    // Only the ticked model is offered.
    assertEquals(listOf(model.id), state.configs.map { it.id })

    // The custom id combines the gemma provider name, the saved provider's UUID and the model id.
    val chat = ChatModelProvider.getModel(ModelId.Custom("gemma", provider.providerUUID, model.id))!!
    val prompt = PromptBuilderImpl(null).apply { userMessage { text("Is this running locally?", emptyList()) } }.build()
    val answer = runBlocking { chat.generateContent(prompt, GenerationConfig()).toList() }.filterIsInstance<Content.TextContent>()
    assertEquals("You asked: Is this running locally?", answer.joinToString("") { it.text })
    // llama-server must have loaded the model's first file from under the storage path typed on
    // the page.
    assertEquals(listOf(dir.resolve("models").resolve(model.directory).resolve(model.ggufFiles.first()).toString()), runBlocking { LlamaServerManager.getInstance().listLoadedModels() })
    // Stops the server and disposes the page, so neither outlives the test.
    LlamaServerManager.getInstance().stopServer()
    onEdt { page.disposeUIResources() }
  }
}
