// Stand-in for gRPC's io.grpc.ClientInterceptor: here an interceptor only adds headers to each call
// of its channel.
package io.grpc

fun interface ClientInterceptor {
  fun headers(): Map<String, String>
}
