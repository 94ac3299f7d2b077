// Stand-in for the first-party model server protocol's com.google.x.pitchfork.aida.v1.Blob message: inline data
// with its MIME type; a plain message class with its JSON form (kotlinx-serialization, data as base64).
package com.google.x.pitchfork.aida.v1

import aida.com.google.protobuf.ByteString
import aida.com.google.protobuf.GeneratedMessageV3
import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
class Blob : GeneratedMessageV3() {
  @Serializable(with = Base64Bytes::class) var data: ByteString = ByteString.EMPTY
  var mimeType: String = ""

  override fun toJson() = JSON.encodeToString(serializer(), this)

  /**
   * build() returns this builder's own Blob rather than a copy, so later setData or setMimeType
   * calls also change the built message, unlike protobuf's immutable build() result.
   */
  class Builder internal constructor(internal val m: Blob = Blob()) {
    fun setData(value: ByteString) = apply { m.data = value }
    fun setMimeType(value: String) = apply { m.mimeType = value }
    fun build() = m
  }

  object Base64Bytes : KSerializer<ByteString> {
    override val descriptor = String.serializer().descriptor
    override fun serialize(encoder: Encoder, value: ByteString) = encoder.encodeString(Base64.getEncoder().encodeToString(value.toByteArray()))
    override fun deserialize(decoder: Decoder) = ByteString.copyFrom(Base64.getDecoder().decode(decoder.decodeString()))
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
