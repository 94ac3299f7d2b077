// Stand-in for the Google API client's GoogleJsonError: the `error` object of a Google API's error answer.
package com.google.api.client.googleapis.json

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class GoogleJsonError {
  var code: Int = 0
  var message: String? = null
  var status: String? = null
  var details: List<JsonObject>? = null
}
