// Stand-in for gRPC's io.grpc.stub.MetadataUtils: an interceptor that adds fixed headers to each call.
package io.grpc.stub

import io.grpc.ClientInterceptor
import io.grpc.Metadata

object MetadataUtils {
  @JvmStatic fun newAttachHeadersInterceptor(extraHeaders: Metadata): ClientInterceptor = ClientInterceptor { extraHeaders.values.toMap() }
}
