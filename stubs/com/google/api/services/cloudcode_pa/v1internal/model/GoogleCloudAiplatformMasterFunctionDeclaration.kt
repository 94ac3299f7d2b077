// Stand-in for the cloud code-assist API's GoogleCloudAiplatformMasterFunctionDeclaration message: a
// function the model may call, with its parameters as a schema or as a JSON schema (plain maps).
package com.google.api.services.cloudcode_pa.v1internal.model

import com.google.gson.Gson
import kotlinx.serialization.Serializable

@Serializable
class GoogleCloudAiplatformMasterFunctionDeclaration {
  var name: String = ""
  var description: String? = null
  var parameters: GoogleCloudAiplatformMasterSchema? = null
  /** The JSON schema text; [parametersJsonSchema] is its plain-value view. */
  var parametersJsonSchemaText: String? = null

  var parametersJsonSchema: Any?
    get() = parametersJsonSchemaText?.let { Gson().fromJson<Any?>(it, Any::class.java) }
    set(value) { parametersJsonSchemaText = value?.let { Gson().toJson(it) } }
}
