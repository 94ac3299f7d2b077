// Stand-in for the code-assist server protocol's com.google.gca.aicode.FunctionResponseBlob message and its builder `functionResponseBlob { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import com.google.protobuf.ByteString
import kotlinx.serialization.Serializable

@Serializable
class FunctionResponseBlob {
  var mimeType: String = ""
  var data: ByteString = ByteString.EMPTY
}

fun functionResponseBlob(block: FunctionResponseBlob.() -> Unit): FunctionResponseBlob = FunctionResponseBlob().apply(block)
