// Stand-in for the Google API client's GoogleJsonResponseException: an HTTP error answer of a Google API, with
// the JSON error it carried.
package com.google.api.client.googleapis.json

import com.google.api.client.http.HttpHeaders
import java.io.IOException

class GoogleJsonResponseException(
  val statusCode: Int,
  val headers: HttpHeaders,
  val details: GoogleJsonError?,
) : IOException(details?.message ?: "HTTP $statusCode")
