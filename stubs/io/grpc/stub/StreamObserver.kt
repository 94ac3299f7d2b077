// Stand-in for gRPC's io.grpc.stub.StreamObserver: receives the messages of a stream, then its end.
package io.grpc.stub

interface StreamObserver<V> {
  fun onNext(value: V)

  fun onError(t: Throwable?)

  fun onCompleted()
}
