/*
 * Sets up remote providers the way the settings page does and sends prompts through the provider
 * registries to a local model server. addProvider stores the key, fetches and enables the models,
 * and saves the provider list. It replaces any earlier provider of the same schema, and the
 * registry's state flow then brings the provider up as Available. The OpenAI tests check the model
 * list, streamed and whole answers, and a fallback when chat completions are refused. The
 * Anthropic tests check thoughts, tool calls, tool-call ids, a refetch during a stream, and the
 * agent API's delta stream ending in one whole turn.
 */
package com.android.studio.ml.backends

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.backends.anthropic.AnthropicChatModelProvider
import com.android.studio.ml.backends.anthropic.AnthropicModel
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.models.FunctionParameter
import com.google.studiobot.datamodel.models.FunctionParameterType
import com.google.studiobot.datamodel.models.GenerationConfig as DataGenerationConfig
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ThinkingConfig as DataThinkingConfig
import com.google.studiobot.datamodel.models.ThinkingLevel
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.ToolResponse
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.modelserver.ModelServer
import standin.modelserver.StandInResponse
import testsupport.TestIde

/** Remote providers as the user sets them up: their model lists, and streamed answers through the registry. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RemoteProvidersTest {
  /**
   * Created before the init block runs, and shared by every test thanks to PER_CLASS. It is closed
   * in stop.
   */
  private val server = ModelServer().start()

  init {
    TestIde.application()
  }

  @AfterAll
  fun stop() = server.close()

  /**
   * Builds a prompt with a single user message holding the question and no attached files.
   */
  private fun prompt(question: String) = PromptBuilderImpl(null).apply { userMessage { text(question, emptyList()) } }.build()

  /** Saves a remote provider at [url] with its models enabled, as the settings page does, and returns it. */
  private suspend fun addProvider(url: String, schema: ProviderData.RemoteProviderData.ApiSchema, key: String, fetch: suspend (String) -> List<com.android.studio.ml.modelproviders.data.ModelDetails>): ProviderDetails {
    // No key is passed here. The key goes to the key service next, under the new provider's UUID,
    // which is the id the fetch callback receives.
    val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = url, schema = schema))
    RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, key)
    // Every fetched model is copied with enabled = true so the registry will offer it.
    provider.modelList = fetch(provider.providerUUID).map { it.copy(enabled = true) }
    val manager = ModelDataStateManager.getInstance()
    // Drops saved providers with the same schema, then appends this one. The saved list then holds
    // at most one OpenAI and one Anthropic entry from these tests. Entries without remote data
    // keep their place.
    manager.saveState(manager.loadState().filter { (it.providerData as? ProviderData.RemoteProviderData)?.schema != schema } + provider)
    return provider
  }

  @Test
  fun `an OpenAI-compatible provider lists its models and streams its answer`() = runBlocking {
    // single() requires exactly one OpenAI provider in the chat registry.
    val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
    val provider =
      addProvider("${server.baseUrl}/v1", ProviderData.RemoteProviderData.ApiSchema.OPENAI, "sk-openai") { uuid ->
        openAi.fetchModels(uuid, "${server.baseUrl}/v1", "sk-openai", "")
      }
    assertEquals(listOf("standin-model"), provider.modelList.map { it.identifier })
    // Another test's provider may still be the state for a moment; wait for this one's.
    val state = withTimeout(5000) {
      openAi.v1State.first { it is ChatModelProviderState.Available && it.configs.any { c -> c.providerName == provider.providerUUID } }
    } as ChatModelProviderState.Available
    // Once this provider's config shows up, it must be the only OpenAI config.
    assertEquals(listOf(provider.providerUUID), state.configs.map { it.providerName })

    // A custom id names the provider class, the provider's UUID and the model's identifier.
    val model = ChatModelProvider.getModel(ModelId.Custom("openai", provider.providerUUID, "standin-model"))!!
    // The question has two lines, but the expected answer echoes only the first. The streamed
    // reply must come in more than one text part, and the parts joined must give that echo.
    val parts = model.generateContent(prompt("How do I sort a list?\nin Kotlin"), GenerationConfig()).toList()
    val texts = parts.filterIsInstance<Content.TextContent>()
    assertTrue(texts.size > 1, "streamed in pieces: $parts")
    assertEquals("You asked: How do I sort a list?", texts.joinToString("") { it.text })
    // With streaming off, the same answer arrives as exactly one text part.
    val whole = model.generateContent(prompt("How do I sort a list?"), GenerationConfig(streaming = false)).toList()
    assertEquals(listOf("You asked: How do I sort a list?"), whole.filterIsInstance<Content.TextContent>().map { it.text })
    // A model id that the fetched list does not contain gives null, not an error.
    assertTrue(ChatModelProvider.getModel(ModelId.Custom("openai", provider.providerUUID, "other-model")) == null)
  }

  @Test
  fun `an Anthropic provider streams thoughts and a tool call`() = runBlocking {
    val anthropic = ChatModelProvider.allProviders.filterIsInstance<AnthropicChatModelProvider>().single()
    val provider =
      addProvider("${server.baseUrl}/v1", ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC, "sk-ant") { uuid ->
        anthropic.fetchModels(uuid, server.baseUrl, "sk-ant", "")
      }
    // Waits until the Anthropic provider reports any Available state before asking for the model.
    withTimeout(5000) { anthropic.v1State.first { it is ChatModelProviderState.Available } }
    val model = ChatModelProvider.getModel(ModelId.Custom("anthropic", provider.providerUUID, "standin-model"))!!
    val prompt =
      PromptBuilderImpl(null).apply {
        // The test expects this message's second line to draw a read_file call with path a.txt.
        // The function is declared so the request carries it as a tool.
        userMessage { text("Read it\ncall read_file {\"path\": \"a.txt\"}", emptyList()) }
        addAllFunctions(listOf(Prompt.Function("read_file", "Reads a file", Prompt.InputSchema.Parameters(listOf(
          Prompt.FunctionParameter("path", "The file", Prompt.FunctionParameterType.String))))))
      }.build()
    // Thoughts are requested with a budget of 2048, and at least one Thought part must come back.
    val parts = model.generateContent(prompt, GenerationConfig(thinkingConfig = ThinkingConfig(includeThoughts = true, thinkingBudget = 2048))).toList()
    assertTrue(parts.any { it is Content.Thought }, "thoughts: $parts")
    val call = parts.filterIsInstance<Content.FunctionCall>().single()
    // The call's arguments arrive parsed into a map, not as a JSON string.
    assertEquals("read_file" to mapOf("path" to "a.txt"), call.name to call.args)

    // A model list fetched with another key while an answer streams leaves that answer whole.
    val running = model.generateContent(prompt("How do I sort a list?"), GenerationConfig())
    // running is only collected after this refetch has finished, so the answer has to survive a
    // change of key made in between.
    anthropic.fetchModels(provider.providerUUID, server.baseUrl, "sk-other", "")
    // This wait is given 10000 ms instead of the 5000 used elsewhere.
    assertEquals("You asked: How do I sort a list?", withTimeout(10000) { running.toList() }.filterIsInstance<Content.TextContent>().joinToString("") { it.text })

    // The same tool called twice gets two ids, each answered by its own result.
    val twice =
      PromptBuilderImpl(null).apply {
        // Two identical call-and-result pairs. Nothing in the prompt tells the two calls apart.
        repeat(2) { functionCallMessage("read_file", mapOf("path" to "a.txt")); functionResponseMessage("read_file") { text("A", emptyList()) } }
      }.build()
    // createParams builds the Anthropic request without sending it. Every content block of every
    // message is flattened into one list.
    val blocks = (model as AnthropicModel).createParams(twice, GenerationConfig()).messages().flatMap { it.content().blockParams().orElse(emptyList()) }
    val callIds = blocks.mapNotNull { it.toolUse().orElse(null)?.id() }
    assertEquals(2, callIds.toSet().size)
    // The tool results must name the tool-use ids in the same order as the calls, so each result
    // pairs with its own call.
    assertEquals(callIds, blocks.mapNotNull { it.toolResult().orElse(null)?.toolUseId() })
  }

  @Test
  fun `the agent's Anthropic models stream thoughts, text and tool calls, ending with the whole turn`() = runBlocking {
    val anthropic = ChatModelProvider.allProviders.filterIsInstance<AnthropicChatModelProvider>().single()
    // The agent provider reads the same saved provider. Its id is the full string below, not the
    // chat provider class.
    addProvider(server.baseUrl, ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC, "sk-ant") { uuid -> anthropic.fetchModels(uuid, server.baseUrl, "sk-ant", "") }
    val provider = ModelApiProvider.EP_NAME.extensionList.single { it.id == "com.android.studio.ml.backends.anthropic.Anthropic" }
    val state = withTimeout(5000) { provider.state.first { it is ModelApiProviderState.Available } } as ModelApiProviderState.Available
    // single() requires exactly one model from the one saved Anthropic provider.
    val model = state.models.single()
    val request =
      ModelRequest(
        "Be brief.",
        listOf(ToolFunction("read_file", "Reads a file", InputSchema.Parameters(listOf(FunctionParameter("path", FunctionParameterType.String, "The file", true))))),
        listOf(UserChatMessage("Open it\ncall read_file {\"path\": \"b.kt\"}")),
        DataGenerationConfig(thinkingConfig = DataThinkingConfig(includeThoughts = true, thinkingLevel = ThinkingLevel.HIGH)),
      )
    // The stream emits deltas first; the last element must be the whole turn as a
    // ModelChatMessage.
    val responses = model.streamGenerateContent(request).toList()
    val turn = responses.last() as ModelChatMessage
    assertTrue(responses.any { it.deltaThinking != null }, "thinking deltas: $responses")
    assertEquals("read_file", turn.toolCalls.single().name)
    // The tool call's args come as a string, so they are parsed with the OpenAI helper before
    // being compared with the map.
    assertEquals(mapOf("path" to "b.kt"), com.android.studio.ml.backends.openai.OpenAiChatImpl.parseArguments(turn.toolCalls.single().args))
    assertTrue(!turn.thought.isNullOrEmpty())

    // Appends the model's turn and a tool result that reuses the call's id, as the next step of an
    // agent loop.
    val followUp = request.copy(messages = request.messages + turn + ToolResultChatMessage(listOf(ToolResponse(turn.toolCalls.single().id, "read_file", "class B\nmore"))))
    // The tool result has two lines, and the expected final text is just the first one.
    assertEquals("class B", (model.streamGenerateContent(followUp).toList().last() as ModelChatMessage).text)
  }

  @Test
  fun `a model the server only serves through the Responses API answers there, streamed or whole`() = ModelServer().start().use { server -> runBlocking {
    val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
    val provider =
      addProvider("${server.baseUrl}/v1", ProviderData.RemoteProviderData.ApiSchema.OPENAI, "sk-openai") { uuid ->
        openAi.fetchModels(uuid, "${server.baseUrl}/v1", "sk-openai", "")
      }
    // Added after the model list was fetched, so listing still works. From here on, every
    // chat-completions request gets a 404 with this message.
    server.addRoute("POST", "/v1/chat/completions") {
      StandInResponse.error(404, "This model is only supported in v1/responses and not in v1/chat/completions.")
    }
    // Waits for this provider's config in particular, since an earlier test's OpenAI provider may
    // still be the state for a moment.
    withTimeout(5000) { openAi.v1State.first { s -> s is ChatModelProviderState.Available && s.configs.any { it.providerName == provider.providerUUID } } }
    val model = ChatModelProvider.getModel(ModelId.Custom("openai", provider.providerUUID, "standin-model"))!!
    val question =
      PromptBuilderImpl(null).apply {
        userMessage { text("Look it up\ncall read_file {\"path\": \"c.kt\"}", emptyList()) }
        addAllFunctions(listOf(Prompt.Function("read_file", "Reads a file", Prompt.InputSchema.Parameters(listOf(Prompt.FunctionParameter("path", "The file", Prompt.FunctionParameterType.String))))))
      }.build()
    // Both modes must get the tool call and the plain answer even though chat completions are
    // refused.
    for (streaming in listOf(true, false)) {
      val call = model.generateContent(question, GenerationConfig(streaming = streaming)).toList().filterIsInstance<Content.FunctionCall>().single()
      assertEquals("read_file" to mapOf("path" to "c.kt"), call.name to call.args)
      val answer = model.generateContent(prompt("How are you?"), GenerationConfig(streaming = streaming)).toList().filterIsInstance<Content.TextContent>()
      assertEquals("You asked: How are you?", answer.joinToString("") { it.text })
    }
  } }
}
