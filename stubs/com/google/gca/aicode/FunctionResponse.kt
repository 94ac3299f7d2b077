// Stand-in for the code-assist server protocol's com.google.gca.aicode.FunctionResponse message and its builder `functionResponse { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import com.google.protobuf.Struct
import kotlinx.serialization.Serializable

@Serializable
class FunctionResponse {
  var name: String = ""
  var response: Struct = Struct()
  val parts: MutableList<FunctionResponsePart> = mutableListOf()
}

fun functionResponse(block: FunctionResponse.() -> Unit): FunctionResponse = FunctionResponse().apply(block)
