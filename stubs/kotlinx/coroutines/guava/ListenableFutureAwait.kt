// Stands in for kotlinx-coroutines-guava's await: suspends until a ListenableFuture completes and
// returns its value (or throws its failure).
package kotlinx.coroutines.guava

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> ListenableFuture<T>.await(): T {
  if (isDone) return try { get() } catch (e: ExecutionException) { throw e.cause ?: e }
  return suspendCancellableCoroutine { continuation ->
    addListener(
      {
        try {
          continuation.resume(get())
        } catch (e: ExecutionException) {
          continuation.resumeWithException(e.cause ?: e)
        } catch (e: Throwable) {
          continuation.resumeWithException(e)
        }
      },
      Runnable::run,
    )
    continuation.invokeOnCancellation { cancel(false) }
  }
}
