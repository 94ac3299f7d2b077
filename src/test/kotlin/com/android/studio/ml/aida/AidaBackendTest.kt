/*
 * Runs one end-to-end test of the first-party model provider against a local model server. The
 * provider's state follows sign-in, its answer arrives as several text parts, and a downvote goes
 * back tagged with that answer's trace id. The test changes global state (system properties,
 * sign-in and the onboarding flag) and puts the sign-in and flags back in a finally block.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.labs.aida.proto.DoConversationClientEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The first-party model: ready only once signed in and onboarded, streamed answers, feedback. */
class AidaBackendTest {
  /**
   * Starting the test IDE in the constructor makes application services such as settings and
   * Authenticator available before any test body runs.
   */
  init {
    TestIde.application()
  }

  /**
   * Builds a project-less prompt holding a single user message, [question].
   */
  private fun prompt(question: String) = PromptBuilderImpl(null).apply { userMessage { text(question, emptyList()) } }.build()

  @Test
  fun `the first-party model answers once signed in and onboarded and takes feedback on the answer`() {
    ModelServer().start().use { server ->
      System.setProperty(AidaEndpoint.URL_PROPERTY, server.baseUrl)
      // Both properties are set before the provider is looked up, so the provider under test calls
      // this server; the flag is cleared again in finally.
      System.setProperty("studiobot.flags.aiCodeBackend", "false")
      val settings = StudioBotAppSettings.getInstance()
      // The earlier onboarding flag is kept so that finally can put it back for later tests.
      val onboarded = settings.isOnboardingCompleted.value
      try {
        val provider = ModelProvider.getProviderById(AidaModelProvider.ID)!!
        Authenticator.current().logOut()
        settings.setIsOnboardingCompleted(true)
        // A short pause lets the provider react to the sign-out; with onboarding marked done,
        // being signed out alone must keep it in the Onboarding state.
        runBlocking { delay(100) }
        assertTrue(provider.getState() is ModelProvider.State.Onboarding, "signed out")
        Authenticator.current().logIn()
        // Sign-in makes the provider Ready asynchronously, so the test polls every 20 ms for up to
        // 30 s instead of asserting at once.
        runBlocking { withTimeout(30_000) { while (provider.getState() != ModelProvider.State.Ready) delay(20) } }

        val parts = runBlocking { provider.model.generateContent(prompt("What is a Fragment in Android?"), GenerationConfig()).toList() }
        val texts = parts.filterIsInstance<Content.TextContent>()
        // More than one text part shows the answer was streamed; joined, they must equal the
        // server's echo of the question.
        assertTrue(texts.size > 1, "streamed in pieces: $parts")
        assertEquals("You asked: What is a Fragment in Android?", texts.joinToString("") { it.markdown })
        // The trace id in the first part's metadata is what ties the later feedback to this
        // answer.
        val traceId = texts.first().metadata[AidaModel.TRACE_ID_KEY] as String

        provider.reportClientEvent(
          ChatBotEvent.UserFeedback(MessageFeedbackModel.Rating.Downvoted, ChatBotEvent.UserFeedback.IssueType.INACCURATE, "wrong", SmlMetadata(traceId = traceId))
        )
        val event = server.aida.clientEvents.single()
        val feedback = event.doConversationClientEvent!!.userFeedback!!
        // The event's global id must be the answer's trace id, the downvote must arrive as
        // sentiment 2, and the issue type and comment must come through unchanged.
        assertEquals(traceId, event.correspondingAidaRpcGlobalId)
        assertEquals(2, feedback.sentiment)
        assertEquals(DoConversationClientEvent.UserFeedback.UserInput.IssueType.INACCURATE to "wrong", feedback.userInput!!.issueType to feedback.userInput!!.comment)
      } finally {
        // This cleanup runs even when an assertion fails, so later tests start signed out and with
        // the earlier onboarding state.
        Authenticator.current().logOut()
        settings.setIsOnboardingCompleted(onboarded)
        System.clearProperty("studiobot.flags.aiCodeBackend")
      }
    }
  }
}
