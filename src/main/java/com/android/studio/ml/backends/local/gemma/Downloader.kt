package com.android.studio.ml.backends.local.gemma

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Downloads files over HTTP. */
class Downloader(private val client: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()) {
  /**
   * Downloads [url] to [destination] through a temporary file next to it, telling [onProgress] the
   * bytes in so far; returns the file's size. Stops when the coroutine is cancelled.
   */
  suspend fun downloadFully(url: String, destination: Path, onProgress: (Long) -> Unit): Long {
    val response = client.send(HttpRequest.newBuilder(URI(url)).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
    if (response.statusCode() !in 200..299) {
      response.body().close()
      throw IOException("Download of $url failed with HTTP ${response.statusCode()}")
    }
    val partial = destination.resolveSibling(destination.fileName.toString() + ".part")
    var total = 0L
    response.body().use { input ->
      Files.newOutputStream(partial).use { output ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
          coroutineContext.ensureActive()
          val n = input.read(buffer)
          if (n < 0) break
          output.write(buffer, 0, n)
          total += n
          onProgress(total)
        }
      }
    }
    Files.move(partial, destination, StandardCopyOption.REPLACE_EXISTING)
    return total
  }
}
