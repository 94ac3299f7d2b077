// Stand-in for Protocol Buffers' com.google.protobuf.ByteString: an immutable copy of some bytes;
// its JSON form is base64, as in protobuf's JSON mapping.
package com.google.protobuf

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * There is no toString override, so printing a ByteString gives Object's default text, unlike
 * protobuf's ByteString, which shows its size and contents.
 */
@Serializable(with = ByteString.Serializer::class)
class ByteString private constructor(private val bytes: ByteArray) {
  fun toByteArray(): ByteArray = bytes.copyOf()

  fun size(): Int = bytes.size

  fun isEmpty(): Boolean = bytes.isEmpty()

  fun toStringUtf8(): String = String(bytes, Charsets.UTF_8)

  override fun equals(other: Any?): Boolean = other is ByteString && bytes.contentEquals(other.bytes)

  override fun hashCode(): Int = bytes.contentHashCode()

  object Serializer : KSerializer<ByteString> {
    override val descriptor = PrimitiveSerialDescriptor("com.google.protobuf.ByteString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteString) = encoder.encodeString(Base64.getEncoder().encodeToString(value.bytes))

    override fun deserialize(decoder: Decoder): ByteString = ByteString(Base64.getDecoder().decode(decoder.decodeString()))
  }

  companion object {
    @JvmField val EMPTY = ByteString(ByteArray(0))

    @JvmStatic fun copyFrom(bytes: ByteArray): ByteString = ByteString(bytes.copyOf())

    @JvmStatic fun copyFromUtf8(text: String): ByteString = ByteString(text.toByteArray(Charsets.UTF_8))
  }
}
