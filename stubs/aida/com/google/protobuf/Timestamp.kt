// Stand-in for the relocated Protocol Buffers runtime's com.google.protobuf.Timestamp: seconds since the epoch.
package aida.com.google.protobuf

import kotlinx.serialization.Serializable

@Serializable
class Timestamp(var seconds: Long = 0, var nanos: Int = 0) {
  class Builder internal constructor(internal val m: Timestamp = Timestamp()) {
    fun setSeconds(value: Long) = apply { m.seconds = value }
    fun build(): Timestamp = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
