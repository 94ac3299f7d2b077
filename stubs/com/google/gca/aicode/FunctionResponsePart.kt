// Stand-in for the code-assist server protocol's com.google.gca.aicode.FunctionResponsePart message and its builder `functionResponsePart { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
class FunctionResponsePart {
  var inlineData: FunctionResponseBlob? = null
}

fun functionResponsePart(block: FunctionResponsePart.() -> Unit): FunctionResponsePart = FunctionResponsePart().apply(block)
