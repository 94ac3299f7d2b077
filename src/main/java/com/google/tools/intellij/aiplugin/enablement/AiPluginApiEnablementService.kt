/*
 * Asks the cloud's service-usage API whether the code-assist service is enabled in a given
 * project, and asks it to enable the service. Both calls build a request from the base URL (the
 * system property, or the default, with any trailing slash removed) and send it through one shared
 * client. A status outside 2xx becomes an exception before the body is used. The state call then
 * maps the JSON "state" field onto ServiceState.
 */
package com.google.tools.intellij.aiplugin.enablement

import com.android.studio.ml.Authenticator
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpHeaders
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Whether the code-assist API is enabled in a cloud project, and enabling it, through the cloud's
 * service-usage API (at system property `aiplugin.serviceusage.url`).
 */
@Service(Service.Level.APP)
class AiPluginApiEnablementService {
  enum class ServiceState { ENABLED, DISABLED, STATE_UNSPECIFIED }

  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
  /**
   * The property is read again for each request, so changing it takes effect at once; trimming the
   * slash keeps "host/" from giving "host//v1".
   */
  private val baseUrl get() = System.getProperty(URL_PROPERTY, DEFAULT_URL).trimEnd('/')

  private fun request(projectId: String, suffix: String) =
    HttpRequest.newBuilder(URI("$baseUrl/v1/projects/$projectId/services/$SERVICE$suffix")).timeout(Duration.ofSeconds(30)).apply {
      Authenticator.current().loggedInUser?.let { header("Authorization", "Bearer ${it.email}") }
    }

  private fun send(request: HttpRequest): String {
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    // Any status outside 200..299 throws, so callers never get a state, or a silent return from
    // enableService, after a failed call.
    if (response.statusCode() !in 200..299) throw GoogleJsonResponseException(response.statusCode(), HttpHeaders(response.headers().map()), null)
    return response.body()
  }

  fun serviceState(projectId: String): ServiceState {
    val body = send(request(projectId, "").GET().build())
    val state = Json.parseToJsonElement(body).jsonObject["state"]?.jsonPrimitive?.content
    // A missing "state" field, or a value that does not match an entry's name exactly, gives
    // STATE_UNSPECIFIED: "ENABLED" gives ENABLED, but "enabled" gives STATE_UNSPECIFIED.
    return ServiceState.entries.firstOrNull { it.name == state } ?: ServiceState.STATE_UNSPECIFIED
  }

  fun enableService(projectId: String) {
    // The suffix is joined straight onto the service name, giving
    // ".../services/cloudaicompanion.googleapis.com:enable"; the response body is not read, only
    // its status.
    send(request(projectId, ":enable").POST(HttpRequest.BodyPublishers.noBody()).build())
  }

  companion object {
    const val URL_PROPERTY = "aiplugin.serviceusage.url"
    const val DEFAULT_URL = "https://serviceusage.googleapis.com"
    const val SERVICE = "cloudaicompanion.googleapis.com"

    @JvmStatic fun getInstance(): AiPluginApiEnablementService = service()
  }
}
