// Stand-in for gRPC's io.grpc.ManagedChannelBuilder: a channel to a target (host:port), plain text,
// with the interceptors that add headers to its calls.
package io.grpc

class ManagedChannelBuilder private constructor(private val target: String) {
  private val interceptors = mutableListOf<ClientInterceptor>()

  fun usePlaintext(): ManagedChannelBuilder = this

  fun intercept(vararg interceptor: ClientInterceptor): ManagedChannelBuilder = apply { interceptors += interceptor }

  fun build(): ManagedChannel = ManagedChannel(target, interceptors.toList())

  companion object {
    @JvmStatic fun forTarget(target: String): ManagedChannelBuilder = ManagedChannelBuilder(target)
  }
}
