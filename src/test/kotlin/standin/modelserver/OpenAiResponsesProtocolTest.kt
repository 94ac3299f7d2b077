package standin.modelserver

import com.openai.client.okhttp.OpenAIOkHttpClient
import com.openai.helpers.ResponseAccumulator
import com.openai.models.Reasoning
import com.openai.models.ReasoningEffort
import com.openai.models.responses.FunctionTool
import com.openai.models.responses.Response
import com.openai.models.responses.ResponseCreateParams
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The stand-in server speaks the responses API as openai-java reads it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OpenAiResponsesProtocolTest {
  private val server = ModelServer().start()
  private val client = OpenAIOkHttpClient.builder().baseUrl(server.baseUrl + "/v1").apiKey("none").build()

  @AfterAll
  fun stop() = server.close()

  private fun params(question: String) =
    ResponseCreateParams.builder()
      .model("standin-model")
      .instructions("Be brief.")
      .input(question)
      .addTool(FunctionTool.builder().name("read_file").parameters(FunctionTool.Parameters.builder().build()).strict(false).build())
      .reasoning(Reasoning.builder().effort(ReasoningEffort.LOW).build())
      .build()

  private fun Response.summary() =
    output().map { item ->
      item.message().map { m -> "text:" + m.content().joinToString { it.asOutputText().text() } }
        .or { item.functionCall().map { "call:${it.name()} ${it.arguments()}" } }
        .or { item.reasoning().map { r -> "thought:" + r.summary().joinToString { it.text() } } }
        .get()
    }

  private fun streamed(question: String): Response {
    val accumulator = ResponseAccumulator.create()
    client.responses().createStreaming(params(question)).use { it.stream().forEach(accumulator::accumulate) }
    return accumulator.response()
  }

  @Test
  fun questionIsAnsweredPlainAndStreamed() {
    val answer = client.responses().create(params("Explain the build.\nsecond line")).summary()
    assertEquals(listOf("thought:Thinking about: Explain the build.", "text:You asked: Explain the build."), answer)
    assertEquals(answer, streamed("Explain the build.\nsecond line").summary())
  }

  @Test
  fun callLineBecomesFunctionCall() {
    val question = "call read_file {\"path\":\"b.kt\"}"
    assertEquals("call:read_file {\"path\":\"b.kt\"}", client.responses().create(params(question)).summary().last())
    assertEquals("call:read_file {\"path\":\"b.kt\"}", streamed(question).summary().last())
  }
}
