// Stand-in for the code-assist server protocol's com.google.gca.aicode.Part message and its builder `part { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import com.google.protobuf.ByteString
import kotlinx.serialization.Serializable

@Serializable
class Part {
  var text: String? = null
  /** Set on parts that are the model's thoughts. */
  var thought: Boolean? = null
  var thoughtSignature: ByteString? = null
  var inlineData: Blob? = null
  var functionCall: FunctionCall? = null
  var functionResponse: FunctionResponse? = null
}

fun part(block: Part.() -> Unit): Part = Part().apply(block)
