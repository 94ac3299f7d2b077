// Stand-in for gRPC's io.grpc.Metadata: the headers of a call, as text, by key.
package io.grpc

class Metadata {
  internal val values = linkedMapOf<String, String>()

  fun <T> put(key: Key<T>, value: T) {
    // Replaces any earlier value for the key; gRPC's Metadata.put adds another.
    values[key.name] = key.marshaller.toAsciiString(value)
  }

  class Key<T> private constructor(val name: String, internal val marshaller: AsciiMarshaller<T>) {
    companion object {
      @JvmStatic fun <T> of(name: String, marshaller: AsciiMarshaller<T>): Key<T> = Key(name.lowercase(), marshaller)
    }
  }

  fun interface AsciiMarshaller<T> {
    fun toAsciiString(value: T): String
  }

  companion object {
    @JvmField val ASCII_STRING_MARSHALLER: AsciiMarshaller<String> = AsciiMarshaller { it }
  }
}
