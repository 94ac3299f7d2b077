package standin.modelserver

import com.anthropic.client.okhttp.AnthropicOkHttpClient
import com.anthropic.core.JsonValue
import com.anthropic.helpers.MessageAccumulator
import com.anthropic.models.messages.ContentBlockParam
import com.anthropic.models.messages.Message
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.Tool
import com.anthropic.models.messages.ToolResultBlockParam
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The stand-in server speaks Anthropic's messages API and model list as anthropic-java reads them. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AnthropicProtocolTest {
  private val server = ModelServer().start()
  private val client = AnthropicOkHttpClient.builder().baseUrl(server.baseUrl).apiKey("none").build()

  @AfterAll
  fun stop() = server.close()

  private fun params(question: String) =
    MessageCreateParams.builder()
      .model("standin-model")
      .maxTokens(1024)
      .system("Be brief.")
      .addUserMessage(question)
      .addTool(Tool.builder().name("read_file").inputSchema(Tool.InputSchema.builder().properties(JsonValue.from(mapOf<String, Any>())).build()).build())
      .enabledThinking(2048)

  private fun Message.summary() =
    content().map { block ->
      when {
        block.isThinking() -> "thought:" + block.asThinking().thinking()
        block.isText() -> "text:" + block.asText().text()
        else -> block.asToolUse().let { "call:${it.name()} ${it._input()}" }
      }
    }

  private fun streamed(params: MessageCreateParams): Message {
    val accumulator = MessageAccumulator.create()
    client.messages().createStreaming(params).use { it.stream().forEach(accumulator::accumulate) }
    return accumulator.message()
  }

  @Test
  fun questionIsAnsweredWithThinkingPlainAndStreamed() {
    val answer = client.messages().create(params("Why is the test red?").build()).summary()
    assertEquals(listOf("thought:Thinking about: Why is the test red?", "text:You asked: Why is the test red?"), answer)
    assertEquals(answer, streamed(params("Why is the test red?").build()).summary())
    assertEquals(listOf("standin-model"), client.models().list().data().map { it.id() })
  }

  @Test
  fun callLineBecomesToolUseAndResultIsAnswered() {
    val first = client.messages().create(params("call read_file {\"path\":\"c.kt\"}").build())
    assertEquals(listOf("thought:Thinking about: call read_file {\"path\":\"c.kt\"}", "call:read_file {path=c.kt}"), first.summary())
    assertEquals(first.summary().drop(1), streamed(params("call read_file {\"path\":\"c.kt\"}").build()).summary().drop(1))

    val toolUse = first.content().last().asToolUse()
    val followUp =
      params("call read_file {\"path\":\"c.kt\"}")
        .addMessage(first)
        .addUserMessageOfBlockParams(
          listOf(ContentBlockParam.ofToolResult(ToolResultBlockParam.builder().toolUseId(toolUse.id()).content("class C\nsecond").build()))
        )
        .build()
    assertEquals("text:class C", client.messages().create(followUp).summary().last())
  }
}
