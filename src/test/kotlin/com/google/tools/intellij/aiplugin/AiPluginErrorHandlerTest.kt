/*
 * Sends real requests to the local server's code-assist endpoint and passes the resulting
 * exceptions through AiPluginErrorHandler. Signed out, the refusal maps to a sign-in message whose
 * action signs the user in. Then an onboarding request for standard-tier maps to a message that
 * offers only feedback. In finally, the user is signed out and the endpoint property is restored.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.tools.intellij.aiplugin.action.LoginAction
import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The server's errors become messages with actions that lead out of them. */
class AiPluginErrorHandlerTest {
  @Test
  fun `a server refusal becomes a message whose action fixes it`() {
    TestIde.application()
    ModelServer().start().use { server ->
      val previousUrl = System.getProperty(AiCodeEndpoint.URL_PROPERTY)
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      try {
        // Starts signed out so that the first request has no credentials.
        Authenticator.current().logOut()
        val handler = AiPluginErrorHandler()
        val api = AiPluginApi.getInstance()

        // Signed out: the server refuses, the message asks to sign in, and its action signs in.
        val unauthenticated = assertThrows<GoogleJsonResponseException> { api.loadCodeAssist(LoadCodeAssistRequest()) }
        // The cast fails the test if another kind of error comes back.
        val error = handler.convertExceptionToModelError(unauthenticated, ErrorHandler.ErrorSource.Chat) as ModelError.ReappearingError
        assertEquals("Request had no account credentials", error.message)
        assertEquals(listOf("LogIn"), error.actions)
        // Action keys are strings, and convertKeysToActions turns "LogIn" into a LoginAction.
        val login = handler.convertKeysToActions(error.actions).single() as LoginAction
        login.actionPerformed(AnActionEvent.createFromDataContext("error", null, DataContext.EMPTY_CONTEXT))
        assertTrue(Authenticator.current().isAuthorized)
        // The request that was refused before now succeeds without throwing.
        api.loadCodeAssist(LoadCodeAssistRequest())

        // A tier the free account may not use: permission denied; on the free tier's managed project
        // there is no project to select, so only feedback is offered.
        val denied = assertThrows<GoogleJsonResponseException> { api.onboardUser(OnboardUserRequest().setTierId("standard-tier")) }
        val deniedError = handler.convertExceptionToModelError(denied, ErrorHandler.ErrorSource.Onboarding)!!
        assertEquals(listOf("SubmitFeedback"), deniedError.actions)
        // The tier filter removes SelectProject, although the key itself still maps to
        // SelectGcpProjectAction, as the next line shows.
        assertTrue(handler.filterByUserTier(listOf("SelectProject", "SubmitFeedback")).none { it == "SelectProject" })
        assertTrue(handler.convertKeysToActions(listOf("SelectProject")).single() is SelectGcpProjectAction)
      } finally {
        Authenticator.current().logOut()
        // Restores the earlier URL, or clears the property when none was set.
        previousUrl?.let { System.setProperty(AiCodeEndpoint.URL_PROPERTY, it) } ?: System.clearProperty(AiCodeEndpoint.URL_PROPERTY)
      }
    }
  }
}
