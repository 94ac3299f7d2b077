package standin.modelserver

import com.openai.client.okhttp.OpenAIOkHttpClient
import com.openai.core.JsonValue
import com.openai.helpers.ChatCompletionAccumulator
import com.openai.models.FunctionDefinition
import com.openai.models.FunctionParameters
import com.openai.models.chat.completions.ChatCompletionCreateParams
import com.openai.models.chat.completions.ChatCompletionFunctionTool
import com.openai.models.chat.completions.ChatCompletionStreamOptions
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The stand-in server speaks chat completions as openai-java reads them. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OpenAiChatProtocolTest {
  private val server = ModelServer().start()
  private val client = OpenAIOkHttpClient.builder().baseUrl(server.baseUrl + "/v1").apiKey("none").build()

  @AfterAll
  fun stop() = server.close()

  private fun params(question: String) =
    ChatCompletionCreateParams.builder()
      .model("standin-model")
      .addDeveloperMessage("Be brief.")
      .addUserMessage("Consider the queries below in the context of the following files.\n\nFile path: /p/Main.kt\nFile Contents:\n```\nfun main() {}\n```")
      .addUserMessage(question)
      .addTool(
        ChatCompletionFunctionTool.builder()
          .function(FunctionDefinition.builder().name("read_file").parameters(FunctionParameters.builder().putAdditionalProperty("type", JsonValue.from("object")).build()).build())
          .build()
      )
      .streamOptions(ChatCompletionStreamOptions.builder().includeUsage(true).build())
      .build()

  @Test
  fun chatIsAnsweredPlainAndStreamed() {
    val message = client.chat().completions().create(params("What does main do?\nmore")).choices()[0].message()
    assertEquals("You asked: What does main do?\nFiles: /p/Main.kt", message.content().get())

    val accumulator = ChatCompletionAccumulator.create()
    client.chat().completions().createStreaming(params("What does main do?")).use { it.stream().forEach(accumulator::accumulate) }
    assertEquals(message.content().get(), accumulator.chatCompletion().choices()[0].message().content().get())
    assertEquals(listOf("standin-model"), client.models().list().data().map { it.id() })
  }

  @Test
  fun callLineBecomesToolCall() {
    val question = "call read_file {\"path\": \"a.kt\"}\ncall unknown_tool {}"
    val calls = client.chat().completions().create(params(question)).choices()[0].message().toolCalls().get()
    assertEquals(listOf("read_file" to "{\"path\":\"a.kt\"}"), calls.map { it.asFunction().function().let { f -> f.name() to f.arguments() } })

    val accumulator = ChatCompletionAccumulator.create()
    client.chat().completions().createStreaming(params(question)).use { it.stream().forEach(accumulator::accumulate) }
    val streamed = accumulator.chatCompletion().choices()[0].message().toolCalls().get().single().asFunction().function()
    assertEquals("read_file" to "{\"path\":\"a.kt\"}", streamed.name() to streamed.arguments())
  }
}
