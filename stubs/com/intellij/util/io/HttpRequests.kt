// Stand-in for the IntelliJ Platform's com.intellij.util.io.HttpRequests: plain HTTP GET requests.
package com.intellij.util.io

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

object HttpRequests {
  class HttpStatusException(message: String, val statusCode: Int, val url: String) : IOException(message)

  @JvmStatic fun request(url: String): RequestBuilder = RequestBuilder(url)

  class RequestBuilder(private val url: String) {
    private var accept: String? = null
    private var connectTimeout = 10_000
    private var readTimeout = 60_000

    fun accept(mimeType: String) = apply { accept = mimeType }

    fun connectTimeout(millis: Int) = apply { connectTimeout = millis }

    fun readTimeout(millis: Int) = apply { readTimeout = millis }

    fun readString(): String {
      val client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectTimeout.toLong())).followRedirects(HttpClient.Redirect.NORMAL).build()
      // The read timeout becomes the Java client's request timeout, which throws
      // HttpTimeoutException, not a socket read timeout as the platform sets.
      val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofMillis(readTimeout.toLong())).GET()
      accept?.let { request.header("Accept", it) }
      val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
      if (response.statusCode() >= 400) {
        throw HttpStatusException("Request failed with status code ${response.statusCode()}", response.statusCode(), url)
      }
      return response.body()
    }
  }
}
