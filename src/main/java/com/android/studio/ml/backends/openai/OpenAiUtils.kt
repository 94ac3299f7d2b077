/*
 * Adapts the OpenAI client to this program's model list, status codes and coroutine flows. Model
 * IDs are filtered and sized by string prefix. `toStatusRuntimeException` first unwraps
 * `CompletionException` layers with `realCause`, then maps each SDK exception to a `Status`,
 * adding a retry hint from `tryExtractRetryDelay` where the error may clear on its own.
 * `detectErrorType` sorts bad-request and not-found errors into `ErrorType` values by their
 * message text. The two `toFlow` overloads turn a streamed response or a single future into a
 * `Flow` that passes on errors and closes or cancels the request when collection ends.
 */
package com.android.studio.ml.backends.openai

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.openai.core.http.AsyncStreamResponse
import com.openai.errors.BadRequestException
import com.openai.errors.InternalServerException
import com.openai.errors.InvalidWebhookSignatureException
import com.openai.errors.NotFoundException
import com.openai.errors.OpenAIInvalidDataException
import com.openai.errors.OpenAIIoException
import com.openai.errors.OpenAIRetryableException
import com.openai.errors.OpenAIServiceException
import com.openai.errors.PermissionDeniedException
import com.openai.errors.RateLimitException
import com.openai.errors.SseException
import com.openai.errors.SubjectTokenProviderException
import com.openai.errors.UnauthorizedException
import com.openai.errors.UnexpectedStatusCodeException
import com.openai.errors.UnprocessableEntityException
import com.openai.models.models.Model
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Every branch returns false, so their order does not matter: an ID is dropped if it starts with
 * any listed prefix or contains "embedding" anywhere. For example, "gpt-4o-mini-tts-1" is dropped
 * by the "gpt-4o-mini-tts" branch, while "gpt-4o-mini" passes every check and is kept.
 */
fun shouldIncludeModel(model: Model): Boolean = when {
    model.id().startsWith("o1-mini") -> false
    model.id().startsWith("sora-") -> false
    model.id().startsWith("dall-e-3") -> false
    model.id().startsWith("tts-1") -> false
    model.id().startsWith("omni-moderation") -> false
    model.id().startsWith("gpt-4o-audio") -> false
    model.id().startsWith("gpt-4o-transcribe") -> false
    model.id().startsWith("gpt-4o-realtime") -> false
    model.id().startsWith("gpt-4o-search") -> false
    model.id().startsWith("gpt-4o-mini-tts") -> false
    model.id().startsWith("gpt-4o-mini-audio") -> false
    model.id().startsWith("gpt-4o-mini-search") -> false
    model.id().startsWith("gpt-4o-mini-realtime") -> false
    model.id().startsWith("gpt-4o-mini-transcribe") -> false
    model.id().startsWith("gpt-audio") -> false
    model.id().startsWith("gpt-image") -> false
    model.id().startsWith("gpt-realtime") -> false
    model.id().startsWith("gpt-5-chat") -> false
    model.id().startsWith("gpt-5-codex") -> false
    model.id().startsWith("chatgpt-4o") -> false
    model.id().contains("embedding") -> false
    else -> true
}

/**
 * The first matching branch wins, so narrower prefixes must come before broader ones.
 * "gpt-5-chat-latest" gets 128000 to 16384 only because its branch sits above "gpt-5", and
 * "claude-sonnet-4" gets 1000000 to 64000 only because its branch sits above "claude-". The two
 * claude checks use contains, so an ID with any text before "claude-" still matches.
 */
fun tokenLimit(id: String): Pair<Int, Int> = when {
    id.startsWith("gpt-5-chat") -> 128000 to 16384
    id.startsWith("chatgpt-4o") -> 128000 to 16384
    id.startsWith("gpt-5") -> 400000 to 128000
    id.startsWith("gpt-4.1") -> 1047576 to 32768
    id.startsWith("o4-mini") -> 200000 to 100000
    id.startsWith("gpt-oss-120b") -> 131072 to 131072
    id.startsWith("gpt-oss-20b") -> 131072 to 131072
    id.startsWith("gemma4") -> 131072 to 131072
    id.contains("claude-sonnet-") -> 1000000 to 64000
    id.contains("claude-") -> 200000 to 64000
    // Default to 16k/16k
    else -> 16384 to 16384
}

/**
 * Only service exceptions carry headers. Retry-After is tried first, then
 * x-ratelimit-reset-requests, then x-ratelimit-reset-tokens. A plain integer such as "30" becomes
 * "30s". "1.5" fails toLongOrNull, then parses as a double and becomes "1.5s". A value already
 * ending in "s" or "ms", such as "800ms", is returned unchanged. Any other text is ignored, and
 * the next source is tried.
 */
private fun tryExtractRetryDelay(e: Throwable): String? {
    if (e is OpenAIServiceException) {
        val headers = e.headers()

        // Try standard Retry-After header
        val retryAfter = headers.values("Retry-After").firstOrNull()
            ?: headers.values("retry-after").firstOrNull()

        if (retryAfter != null) {
            val seconds = retryAfter.toLongOrNull()
            if (seconds != null) return "${seconds}s"

            val doubleSecs = retryAfter.toDoubleOrNull()
            if (doubleSecs != null) return "${doubleSecs}s"

            // Return exactly as is if it's already formatted (e.g. "4s" or "800ms")
            if (retryAfter.endsWith("s") || retryAfter.endsWith("ms")) return retryAfter
        }

        // Try x-ratelimit-reset-requests, then x-ratelimit-reset-tokens
        val resetRequests = headers.values("x-ratelimit-reset-requests").firstOrNull()
            ?: headers.values("x-ratelimit-reset-tokens").firstOrNull()

        // The tokens header is read only when the requests header is absent, not when the requests
        // value fails to parse.
        if (resetRequests != null) {
            val seconds = resetRequests.toLongOrNull()
            if (seconds != null) return "${seconds}s"

            val doubleSecs = resetRequests.toDoubleOrNull()
            if (doubleSecs != null) return "${doubleSecs}s"

            if (resetRequests.endsWith("s") || resetRequests.endsWith("ms")) return resetRequests
        }
    }

    // Fallback heuristic if we have retryable status code but no header
    if (e is OpenAIRetryableException || e is RateLimitException || e is InternalServerException) {
        // This hint is reached when no header gave a usable value, including for rate-limit and
        // server errors whose headers were present but unparseable.
        return "5s" // default fallback hint
    }

    // Other types, such as a not-found error with no retry headers, get no hint.
    return null
}

/**
 * Both 400 and 422 map to INVALID_ARGUMENT. Any 5xx code, for example 503, maps to INTERNAL, and
 * unlisted codes such as 302 map to UNKNOWN.
 */
fun statusCodeToStatus(statusCode: Int): Status = when (statusCode) {
    400 -> Status.INVALID_ARGUMENT
    401 -> Status.UNAUTHENTICATED
    403 -> Status.PERMISSION_DENIED
    404 -> Status.NOT_FOUND
    408 -> Status.DEADLINE_EXCEEDED
    409 -> Status.ALREADY_EXISTS
    422 -> Status.INVALID_ARGUMENT
    429 -> Status.RESOURCE_EXHAUSTED
    in 500..599 -> Status.INTERNAL
    else -> Status.UNKNOWN
}

/**
 * Because `when` takes the first matching type, the general OpenAIServiceException branch near the
 * end only catches service errors that no earlier branch matched. A retry hint is attached only in
 * the rate-limit, internal-server, unexpected-status, retryable and general-service branches.
 */
fun toStatusRuntimeException(e: Throwable): StatusRuntimeException {
    val cause = e.realCause() ?: e

    val rpcError: StatusRuntimeException = when (cause) {
        is ResponseErrorException -> {
            StatusRuntimeException(Status.UNKNOWN, cause.message, cause)
        }

        is PermissionDeniedException -> {
            StatusRuntimeException(Status.PERMISSION_DENIED, cause.message, cause)
        }

        is RateLimitException -> {
            StatusRuntimeException(Status.RESOURCE_EXHAUSTED, cause.message, cause, tryExtractRetryDelay(cause))
        }

        is SseException -> {
            StatusRuntimeException(Status.INTERNAL, cause.message, cause)
        }

        is UnauthorizedException -> {
            StatusRuntimeException(Status.UNAUTHENTICATED, cause.message, cause)
        }

        is InternalServerException -> {
            StatusRuntimeException(Status.INTERNAL, cause.message, cause, tryExtractRetryDelay(cause))
        }

        is InvalidWebhookSignatureException -> {
            StatusRuntimeException(Status.PERMISSION_DENIED, cause.message, cause)
        }

        is NotFoundException -> {
            StatusRuntimeException(Status.NOT_FOUND, cause.message, cause)
        }

        is OpenAIInvalidDataException -> {
            StatusRuntimeException(Status.INVALID_ARGUMENT, cause.message, cause)
        }

        is OpenAIIoException -> {
            StatusRuntimeException(Status.UNAVAILABLE, cause.message, cause)
        }

        is UnexpectedStatusCodeException -> {
            // The status comes from the HTTP code, so an unexpected 408 becomes DEADLINE_EXCEEDED.
            val status = statusCodeToStatus(cause.statusCode())
            StatusRuntimeException(status, cause.message, cause, tryExtractRetryDelay(cause))
        }

        is UnprocessableEntityException -> {
            StatusRuntimeException(Status.INVALID_ARGUMENT, cause.message, cause)
        }

        is OpenAIRetryableException -> {
            StatusRuntimeException(Status.UNAVAILABLE, cause.message, cause, tryExtractRetryDelay(cause))
        }

        is SubjectTokenProviderException -> {
            StatusRuntimeException(Status.UNAUTHENTICATED, cause.message, cause)
        }

        is BadRequestException -> {
            StatusRuntimeException(Status.INVALID_ARGUMENT, cause.message, cause)
        }

        is OpenAIServiceException -> {
            val status = statusCodeToStatus(cause.statusCode())
            StatusRuntimeException(status, cause.message, cause, tryExtractRetryDelay(cause))
        }

        else -> {
            // Any other error, including ordinary JVM exceptions, becomes UNKNOWN with no retry
            // hint.
            StatusRuntimeException(Status.UNKNOWN, cause.message, cause)
        }
    }

    return rpcError
}

/**
 * The loop steps down only through CompletionException layers. It stops at the first other type,
 * at a null cause, or at a cause that points to itself, which prevents an endless loop. For
 * example, CompletionException(CompletionException(RateLimitException)) yields the
 * RateLimitException, while a CompletionException with no cause is returned as it is.
 */
fun Throwable.realCause(): Throwable? {
    var realCause: Throwable? = this
    while (realCause is CompletionException && realCause.cause != null && realCause.cause != realCause) {
        realCause = realCause.cause
    }
    return realCause
}

/**
 * Checks run in order and the first match wins. The streaming check is case-sensitive. The role
 * check needs "role" together with "developer" or "system", ignoring case. The reasoning check
 * needs all three phrases. Any other bad request falls to BAD_REQUEST_OTHER.
 */
fun detectErrorType(e: Throwable): ErrorType {
    val cause = e.realCause()

    if (cause is BadRequestException) {
        // Check for streaming not supported
        if (cause.message?.contains("must be verified to stream") == true) {
            return ErrorType.STREAMING_NOT_SUPPORTED
        }
        if (cause.message?.contains("role", ignoreCase = true) == true &&
            (cause.message?.contains("developer", ignoreCase = true) == true ||
                    cause.message?.contains("system", ignoreCase = true) == true)
        ) {
            return ErrorType.INVALID_MESSAGE_ROLE
        }
        if (cause.message?.contains("reasoning_effort", ignoreCase = true) == true &&
            cause.message?.contains("not supported", ignoreCase = true) == true &&
            cause.message?.contains("chat/completions", ignoreCase = true) == true
        ) {
            return ErrorType.REASONING_EFFORT_NOT_SUPPORTED
        }
        return ErrorType.BAD_REQUEST_OTHER
    }

    if (cause is NotFoundException) {
        // Both message forms mean the model needs a different endpoint, so they share
        // COMPLETION_NOT_SUPPORTED, and any other not-found error stays NOT_FOUND.
        if (cause.message?.contains("model is only supported in v1/responses") == true) {
            return ErrorType.COMPLETION_NOT_SUPPORTED
        }

        if (cause.message?.contains("not supported in the v1/chat/completions endpoint. Did you mean to use v1/completions?") == true) {
            return ErrorType.COMPLETION_NOT_SUPPORTED
        }
        return ErrorType.NOT_FOUND
    }

    return ErrorType.OTHER
}

/**
 * The error from onComplete is stored and the channel is closed without a cause. The awaitClose
 * block, which runs on completion or when the collector cancels, then closes the stream and throws
 * the stored error so collection fails with it.
 */
fun <T> toFlow(streamResponse: AsyncStreamResponse<T>): Flow<T> {
    return kotlinx.coroutines.flow.callbackFlow {
        var responseError: Throwable? = null
        val responseHandler = object : AsyncStreamResponse.Handler<T> {
            override fun onNext(value: T) {
                // This blocks the client's callback thread while the channel buffer is full, so a
                // slow collector slows the producer.
                trySendBlocking(value)
            }

            override fun onComplete(error: Optional<Throwable>) {
                // Remember the error so it is rethrown when the flow closes
                responseError = error.orElse(null)
                close()
            }
        }
        // The handler is registered before awaitClose suspends, and awaitClose keeps the producer
        // open until onComplete or cancellation.
        streamResponse.subscribe(responseHandler)
        awaitClose {
            streamResponse.close()
            responseError?.let { throw it }
        }
    }
}

/**
 * The flow is cold, so the future is awaited only when collected and emits exactly one value. A
 * future completes only once, so repeated collections get the same result or error.
 */
fun <T> toFlow(responseFuture: CompletableFuture<T>): Flow<T> {
    return kotlinx.coroutines.flow.flow {
        val result = awaitCompletableFuture(responseFuture)
        emit(result)
    }
}

/**
 * A failed future resumes the caller with the exception as given. That is why callers unwrap
 * CompletionException through realCause before mapping it.
 */
private suspend fun <T> awaitCompletableFuture(future: CompletableFuture<T>): T {
    return suspendCancellableCoroutine { continuation ->
        future.whenComplete { value: T, throwable: Throwable? ->
            if (throwable != null) {
                continuation.resumeWithException(throwable)
            } else {
                continuation.resume(value)
            }
        }
        // If the collector is cancelled, the future is cancelled with the interrupt flag set.
        continuation.invokeOnCancellation { future.cancel(true) }
    }
}
