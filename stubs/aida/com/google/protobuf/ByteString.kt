// Stand-in for the relocated Protocol Buffers runtime's com.google.protobuf.ByteString: an immutable
// copy of some bytes.
package aida.com.google.protobuf

class ByteString private constructor(private val bytes: ByteArray) {
  fun toByteArray(): ByteArray = bytes.copyOf()

  fun size(): Int = bytes.size

  fun isEmpty(): Boolean = bytes.isEmpty()

  override fun equals(other: Any?): Boolean = other is ByteString && bytes.contentEquals(other.bytes)

  override fun hashCode(): Int = bytes.contentHashCode()

  companion object {
    @JvmField val EMPTY = ByteString(ByteArray(0))

    @JvmStatic fun copyFrom(bytes: ByteArray): ByteString = ByteString(bytes.copyOf())
  }
}
