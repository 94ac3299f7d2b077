/*
 * Serializes any Blob through a surrogate that holds its MIME type and its data as Base64 text.
 */
package com.google.studiobot.datamodel.data

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Persists a [Blob] as its MIME type and Base64 data. */
object BlobSerializer : KSerializer<Blob> {
  @Serializable private class Surrogate(val mimeType: String, val data: String)

  /**
   * The descriptor is the surrogate's, so the stored shape is exactly those two string fields.
   */
  override val descriptor: SerialDescriptor = Surrogate.serializer().descriptor

  override fun serialize(encoder: Encoder, value: Blob) {
    encoder.encodeSerializableValue(
      Surrogate.serializer(),
      Surrogate(value.mimeType, Base64.getEncoder().encodeToString(value.data)),
    )
  }

  override fun deserialize(decoder: Decoder): Blob {
    val s = decoder.decodeSerializableValue(Surrogate.serializer())
    // This always yields an in-memory blob, so a blob read back has no file path and its path
    // getter throws.
    return InMemoryDataBlob(Base64.getDecoder().decode(s.data), s.mimeType)
  }
}
