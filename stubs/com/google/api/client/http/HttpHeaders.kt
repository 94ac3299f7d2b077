// Stand-in for the Google API client's com.google.api.client.http.HttpHeaders: a response's headers.
package com.google.api.client.http

class HttpHeaders(values: Map<String, List<String>> = emptyMap()) {
  private val values: Map<String, List<String>> = values.mapKeys { it.key.lowercase() }

  fun getFirstHeaderStringValue(name: String): String? = values[name.lowercase()]?.firstOrNull()

  fun getHeaderStringValues(name: String): List<String> = values[name.lowercase()] ?: emptyList()
}
