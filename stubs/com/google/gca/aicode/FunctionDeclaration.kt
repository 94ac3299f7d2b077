// Stand-in for the code-assist server protocol's com.google.gca.aicode.FunctionDeclaration message and its builder `functionDeclaration { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import com.google.protobuf.Value
import kotlinx.serialization.Serializable

@Serializable
class FunctionDeclaration {
  var name: String = ""
  var description: String = ""
  var parameters: Schema? = null
  /** The parameters as a JSON schema, when the function gives one instead of [parameters]. */
  var parametersJsonSchema: Value? = null
}

fun functionDeclaration(block: FunctionDeclaration.() -> Unit): FunctionDeclaration = FunctionDeclaration().apply(block)
