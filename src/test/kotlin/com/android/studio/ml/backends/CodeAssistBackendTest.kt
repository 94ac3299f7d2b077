/*
 * Drives the code-assist model provider against a local ModelServer with the code-assist protocol
 * installed; system properties point the endpoint and the free-tier request limit at it. The test
 * is one sequence: signing out gives the Onboarding state, and signing in gives Ready. A streamed
 * answer with thoughts is then read, an upvote is reported with that answer's metadata, and the
 * limit of two requests is used up. The installed protocol's telemetry and request count record
 * what reached the server.
 */
package com.android.studio.ml.backends

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.android.studio.ml.backends.aicode.AiCodeMetadata
import com.android.studio.ml.backends.aicode.AiCodeModelProvider
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.gca.aicode.SuggestionInteraction
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.CodeAssistProtocol
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The first-party model through the code-assist server: sign-in, streamed answers, feedback and the free tier's quota. */
class CodeAssistBackendTest {
  /**
   * Starts the shared test IDE application before any test body looks up services.
   */
  init {
    TestIde.application()
  }

  /**
   * Builds a prompt holding one user message with the question text.
   */
  private fun prompt(question: String) = PromptBuilderImpl(null).apply { userMessage { text(question, emptyList()) } }.build()

  @Test
  fun `the code-assist model answers once signed in, takes feedback and keeps to the quota`() {
    ModelServer().start().use { server ->
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      // With a limit of two, the first and second generate calls succeed and the third is refused.
      System.setProperty(CodeAssistProtocol.FREE_TIER_REQUESTS_PROPERTY, "2")
      val codeAssist = CodeAssistProtocol.install(server)
      val provider = ModelProvider.getProviderById(AiCodeModelProvider.ID)!!

      // Signing out first makes the Onboarding check start from a signed-out state.
      Authenticator.current().logOut()
      assertTrue(provider.getState() is ModelProvider.State.Onboarding)
      Authenticator.current().logIn()
      assertSame(ModelProvider.State.Ready, provider.getState())

      val parts = runBlocking {
        provider.model.generateContent(prompt("What is a Fragment?"), GenerationConfig(thinkingConfig = ThinkingConfig(includeThoughts = true))).toList()
      }
      // Thoughts were requested through includeThoughts, so the stream must open with a Thought
      // part before any text.
      assertTrue(parts.first() is Content.Thought, "thought first: $parts")
      val texts = parts.filterIsInstance<Content.TextContent>()
      assertEquals("You asked: What is a Fragment?", texts.joinToString("") { it.text })
      // The first text part's metadata carries the response id that the feedback report has to
      // name.
      val metadata = texts.first().metadata[AiCodeMetadata.KEY] as AiCodeMetadata

      provider.reportClientEvent(ChatBotEvent.UserFeedback(MessageFeedbackModel.Rating.Upvoted, metadata = SmlMetadata(backendSpecificData = metadata)))
      // One upvote must produce exactly one telemetry record holding one feedback metric.
      val feedback = codeAssist.telemetry.single().feedbackMetrics.single()
      assertEquals(metadata.responseId to SuggestionInteraction.InteractionType.THUMBS_UP, feedback.responseId to feedback.suggestionInteraction?.interaction)

      runBlocking { provider.model.generateContent(prompt("Second question"), GenerationConfig()).toList() }
      val refused = assertThrows(StatusRuntimeException::class.java) { runBlocking { provider.model.generateContent(prompt("Third"), GenerationConfig()).toList() } }
      // The refusal carries RESOURCE_EXHAUSTED together with the retry delay the server sent.
      assertEquals(Status.RESOURCE_EXHAUSTED to "60s", refused.status to refused.retryDelay)
      assertThrows(StatusRuntimeException::class.java) { runBlocking { provider.model.generateContent(prompt("Fourth"), GenerationConfig()).toList() } }
      // Three requests are counted: two answered and the refused third. The fourth is refused
      // without reaching the server.
      assertEquals(3, codeAssist.requestCount, "no request is sent while the quota is used up")
      // Leaves the authenticator signed out after the test.
      Authenticator.current().logOut()
    }
  }
}
