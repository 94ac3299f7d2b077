// Stand-in for the code-assist server protocol's com.google.gca.aicode.FunctionCall message and its builder `functionCall { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import com.google.protobuf.Struct
import kotlinx.serialization.Serializable

@Serializable
class FunctionCall {
  var name: String = ""
  var args: Struct = Struct()
}

fun functionCall(block: FunctionCall.() -> Unit): FunctionCall = FunctionCall().apply(block)
