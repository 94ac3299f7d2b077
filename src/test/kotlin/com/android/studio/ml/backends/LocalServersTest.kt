package com.android.studio.ml.backends

import com.android.studio.ml.backends.local.LocalModelFetcher
import com.android.studio.ml.backends.local.openai.LocalOpenAiClient
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerConfig
import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerManager
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.LlamaServerExecutable
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Model servers on this machine: found on a port, and llama-server started and stopped by the IDE. */
class LocalServersTest {
  init {
    TestIde.application()
  }

  /**
   * Binding port 0 yields a free port; closing the socket releases it, so nothing listens there
   * straight afterwards.
   */
  private fun freePort() = ServerSocket(0).use { it.localPort }

  @Test
  fun `a local OpenAI-compatible server is detected on its port, lists its models and answers`() = runBlocking {
    ModelServer().start().use { server ->
      val fetcher = LocalModelFetcher(server.port)
      assertInstanceOf(LocalOpenAiClient::class.java, fetcher.detectBackend().get())
      val details = fetcher.getLocalModelDetails()
      // Each identifier is the server's port and the model id joined by a slash.
      assertEquals(listOf("${server.port}/standin-model"), details.map { it.identifier })

      val model = fetcher.getModel("My server", "standin-model")!!
      // The name passed in becomes the provider name in the model's config.
      assertEquals("standin-model" to "My server", model.config().id to model.config().providerName)
      val prompt = PromptBuilderImpl(null).apply { userMessage { text("What is a coroutine?", emptyList()) } }.build()
      val text = model.generateContent(prompt, GenerationConfig()).toList().filterIsInstance<Content.TextContent>()
      assertEquals("You asked: What is a coroutine?", text.joinToString("") { it.text })
    }
    // Runs after use has closed the server, on a port where nothing listens.
    val nothing = LocalModelFetcher(freePort())
    assertFalse(nothing.detectBackend().isPresent)
    val error = assertThrows(RuntimeException::class.java) { runBlocking { nothing.getLocalModelDetails() } }
    assertEquals("Nothing is running on the specified port. Please check and try again.", error.message)
  }

  @Test
  fun `llama-server is started on a model file, checked and stopped`() = runBlocking {
    val dir = Files.createTempDirectory("llama")
    System.setProperty(LlamaServerConfig.SERVER_PATH_PROPERTY, LlamaServerExecutable.install(dir.resolve("bin")).toString())
    System.setProperty(LlamaServerConfig.PORT_PROPERTY, freePort().toString())
    val manager = LlamaServerManager.getInstance()

    // Returns false for a file that does not exist and records its path in a Failed status.
    assertFalse(manager.ensureRunning(listOf(dir.resolve("missing.gguf")), 5.minutes))
    assertEquals(LlamaServerManager.ServerStatus.Failed("Model file not found: ${dir.resolve("missing.gguf")}"), manager.status)

    val model = Files.writeString(dir.resolve("gemma-test.gguf"), "weights")
    assertTrue(manager.ensureRunning(listOf(model), 5.minutes))
    val running = manager.status as LlamaServerManager.ServerStatus.Running
    // The running port must equal LlamaServerConfig.effectivePort.
    assertEquals(LlamaServerConfig.effectivePort, running.port)
    assertEquals(200, manager.checkHealth().statusCode)
    assertEquals(listOf(model.toString()), manager.listLoadedModels())
    // Checks only that the single reported device has some RAM, not an exact amount.
    assertTrue(manager.listDevices().single().totalRamMb > 0)
    assertTrue(manager.ensureRunning(listOf(model), 5.minutes), "the running server is kept for the same model")

    // The process handler is taken before stopping, so the test can wait for the process itself to
    // exit.
    val handler = manager.getProcessHandlerForTesting()!!
    manager.stopServer()
    assertEquals(LlamaServerManager.ServerStatus.Stopped, manager.status)
    assertTrue(handler.waitFor(10_000))
    // Once the process is gone, the health check still returns a status, 503, rather than
    // throwing.
    assertEquals(503, manager.checkHealth().statusCode)
  }
}
