// Stand-in for the cloud code-assist API's GoogleCloudAiplatformMasterFunctionCall message: a call of
// a declared function that the model asks for.
package com.google.api.services.cloudcode_pa.v1internal.model

import com.google.gson.Gson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class GoogleCloudAiplatformMasterFunctionCall {
  var name: String = ""
  @SerialName("args") var argsJson: JsonObject = JsonObject(emptyMap())

  /** The arguments as plain Kotlin values. */
  @Suppress("UNCHECKED_CAST")
  val args: Map<String, Any?>
    get() = Gson.fromElement(argsJson) as Map<String, Any?>
}
