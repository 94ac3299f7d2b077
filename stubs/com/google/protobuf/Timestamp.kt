// Stand-in for Protocol Buffers' com.google.protobuf.Timestamp and its Kotlin DSL builder
// `timestamp { }`; its JSON form is an RFC 3339 time, as in protobuf's JSON mapping.
package com.google.protobuf

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = Timestamp.Serializer::class)
class Timestamp {
  var seconds: Long = 0
  var nanos: Int = 0

  object Serializer : KSerializer<Timestamp> {
    override val descriptor = PrimitiveSerialDescriptor("com.google.protobuf.Timestamp", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Timestamp) =
      encoder.encodeString(Instant.ofEpochSecond(value.seconds, value.nanos.toLong()).toString())

    override fun deserialize(decoder: Decoder): Timestamp =
      Instant.parse(decoder.decodeString()).let { t -> Timestamp().also { it.seconds = t.epochSecond; it.nanos = t.nano } }
  }
}

fun timestamp(block: Timestamp.() -> Unit): Timestamp = Timestamp().apply(block)
