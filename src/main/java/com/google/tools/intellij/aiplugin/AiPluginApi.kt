/*
 * Sends JSON POSTs to the code-assist server's v1internal endpoints and decodes the replies. Each
 * public method names one endpoint with its request and response serializers and hands them to
 * call. call builds the request from baseUrl, adds the signed-in account when there is one, and
 * turns any non-2xx status into a GoogleJsonResponseException. All but onboardUser also return the
 * reply's headers, so callers can read values such as the trace id.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.Authenticator
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.google.api.client.googleapis.json.GoogleJsonError
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsResponse
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.api.services.cloudcode_pa.v1internal.model.RetrieveUserQuotaRequest
import com.google.api.services.cloudcode_pa.v1internal.model.RetrieveUserQuotaResponse
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeResponse
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The cloud code-assist server's account API (tiers, onboarding, quota), at the code-assist server's
 * address (system property `studio.ml.aicode.url`). Requests carry the signed-in account; the
 * server refuses them without one.
 */
@Service(Service.Level.APP)
class AiPluginApi(private val baseUrl: () -> String = { System.getProperty(AiCodeEndpoint.URL_PROPERTY, AiCodeEndpoint.DEFAULT_URL) }) {
  // One client is shared by all calls; it waits at most 10 seconds to connect, while each request
  // has its own 30-second limit.
  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
  // Unknown reply fields are ignored, and null request fields are left out of the JSON rather than
  // sent as null.
  private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

  fun loadCodeAssist(request: LoadCodeAssistRequest): Pair<LoadCodeAssistResponse, HttpHeaders> =
    call("/v1internal:loadCodeAssist", LoadCodeAssistRequest.serializer(), request, LoadCodeAssistResponse.serializer())

  // Only the decoded body is returned; the reply headers are dropped.
  fun onboardUser(request: OnboardUserRequest): OnboardUserResponse =
    call("/v1internal:onboardUser", OnboardUserRequest.serializer(), request, OnboardUserResponse.serializer()).first

  fun retrieveUserQuota(request: RetrieveUserQuotaRequest): Pair<RetrieveUserQuotaResponse, HttpHeaders> =
    call("/v1internal:retrieveUserQuota", RetrieveUserQuotaRequest.serializer(), request, RetrieveUserQuotaResponse.serializer())

  fun listModelConfigs(request: ListModelConfigsRequest): Pair<ListModelConfigsResponse, HttpHeaders> =
    call("/v1internal:listModelConfigs", ListModelConfigsRequest.serializer(), request, ListModelConfigsResponse.serializer())

  /** Asks the server to change the request's current file as its prompt or command says. */
  fun transformCode(request: TransformCodeRequest): Pair<TransformCodeResponse, HttpHeaders> =
    call("/v1internal:transformCode", TransformCodeRequest.serializer(), request, TransformCodeResponse.serializer())

  private fun <I, O> call(path: String, input: KSerializer<I>, body: I, output: KSerializer<O>): Pair<O, HttpHeaders> {
    val builder = HttpRequest.newBuilder(URI(baseUrl().trimEnd('/') + path))
      .timeout(Duration.ofSeconds(30))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(json.encodeToString(input, body)))
    // With nobody signed in, the request goes out without an Authorization header.
    Authenticator.current().loggedInUser?.let { builder.header("Authorization", "Bearer ${it.email}") }
    // send blocks the calling thread until the reply arrives or a timeout fires.
    val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    val headers = HttpHeaders(response.headers().map())
    if (response.statusCode() !in 200..299) {
      // Pulls the "error" object out of the body; if the body is not JSON or has no such key, the
      // error is null and the exception carries only the status and headers.
      val error = runCatching { json.decodeFromJsonElement(GoogleJsonError.serializer(), json.parseToJsonElement(response.body()).jsonObject["error"]!!) }.getOrNull()
      throw GoogleJsonResponseException(response.statusCode(), headers, error)
    }
    return json.decodeFromString(output, response.body()) to headers
  }

  companion object {
    @JvmStatic fun getInstance(): AiPluginApi = service()
  }
}
