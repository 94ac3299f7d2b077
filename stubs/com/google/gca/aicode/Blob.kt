// Stand-in for the code-assist server protocol's com.google.gca.aicode.Blob message and its builder `blob { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import com.google.protobuf.ByteString
import kotlinx.serialization.Serializable

@Serializable
class Blob {
  var mimeType: String = ""
  var data: ByteString = ByteString.EMPTY
}

fun blob(block: Blob.() -> Unit): Blob = Blob().apply(block)
