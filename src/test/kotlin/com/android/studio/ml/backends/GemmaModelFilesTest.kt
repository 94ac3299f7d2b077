/*
 * Checks the Gemma model service's download, cancel and delete paths against a local ModelServer
 * that serves each model file at the path of its download URL. With one instance per class, both
 * tests share the server and a temporary storage directory. The init block points the download
 * base URL and the saved Gemma provider's storage location at them before any test runs. Each test
 * enqueues a download, then waits on the service's modelStates flow for the status it expects.
 */
package com.android.studio.ml.backends

import com.android.studio.ml.backends.local.gemma.GemmaModelService
import com.android.studio.ml.backends.local.gemma.LocalGemmaModel
import com.android.studio.ml.backends.local.gemma.ModelStatus
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import java.nio.file.Files
import java.nio.file.Path
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.modelserver.ModelServer
import standin.modelserver.StandInResponse
import testsupport.TestIde

/** Local Gemma model files: downloaded from the download site the settings name, cancelled, deleted. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GemmaModelFilesTest {
  /**
   * Started at construction, so its base URL is known when init sets the download property; stop
   * closes it once after all tests.
   */
  private val server = ModelServer().start()
  private val storage: Path = Files.createTempDirectory("gemma-models")

  init {
    System.setProperty(LocalGemmaModel.DOWNLOAD_BASE_URL_PROPERTY, server.baseUrl)
    TestIde.application()
    val manager = ModelDataStateManager.getInstance()
    // Drops any saved Gemma provider and adds one whose storage is the temporary directory,
    // keeping other providers' entries.
    manager.saveState(
      manager.loadState().filter { it.providerType != ProviderType.GEMMA } +
        ProviderDetails(ProviderType.GEMMA, providerData = ProviderData.GemmaProviderData(storageLocation = storage.toString()))
    )
  }

  @AfterAll
  fun stop() = server.close()

  /**
   * Adds one GET route per model file, using only the path part of its download URL. Each body is
   * gguf: followed by the file name, so saved content can be matched to its file.
   */
  private fun serve(model: LocalGemmaModel, delayMillis: Long = 0) =
    model.ggufFiles.forEach { file ->
      server.addRoute("GET", URI(model.downloadUrlBase + file).path) {
        // The delay lets a test see the Downloading state and cancel before the body arrives.
        Thread.sleep(delayMillis)
        StandInResponse(contentType = "application/octet-stream", body = "gguf:$file")
      }
    }

  /**
   * Returns the model's status from the first emitted state map whose entry satisfies until, or
   * fails with a timeout after 30 seconds.
   */
  private fun status(model: LocalGemmaModel, until: (ModelStatus?) -> Boolean): ModelStatus? = runBlocking {
    withTimeout(30_000) { GemmaModelService.getInstance().modelStates.first { until(it[model]) }[model] }
  }

  @Test
  fun `model files are downloaded, then deleted`() {
    val model = LocalGemmaModel.GEMMA_4_E2B
    serve(model)
    GemmaModelService.getInstance().enqueueDownload(model)
    status(model) { it == ModelStatus.Ready }
    val dir = storage.resolve(model.directory)
    // Each saved file must hold exactly what its route served.
    model.ggufFiles.forEach { assertEquals("gguf:$it", Files.readString(dir.resolve(it))) }

    GemmaModelService.getInstance().deleteModelFiles(model)
    status(model) { it == ModelStatus.NotDownloaded }
    assertFalse(Files.exists(dir))
  }

  @Test
  fun `a cancelled download leaves no model file, and a failed one reports its error`() {
    val slow = LocalGemmaModel.GEMMA_4_E4B
    serve(slow, delayMillis = 1500)
    GemmaModelService.getInstance().enqueueDownload(slow)
    status(slow) { it is ModelStatus.Downloading }
    GemmaModelService.getInstance().cancelDownload(slow)
    // Read right after cancel, with no wait, so the status must already be NotDownloaded.
    assertEquals(ModelStatus.NotDownloaded, GemmaModelService.getInstance().modelStates.value[slow])
    // Waits past the 1500 ms route delay, so a late reply would have arrived by now. Both the
    // status and the missing file must still hold afterwards.
    Thread.sleep(2500)
    assertEquals(ModelStatus.NotDownloaded, GemmaModelService.getInstance().modelStates.value[slow])
    assertFalse(Files.exists(storage.resolve(slow.directory).resolve(slow.ggufFiles.first())))

    // No route is added for this model, so the server answers 404 and the service reports an Error
    // on its first attempt, numbered 0.
    val missing = LocalGemmaModel.GEMMA_4_31B
    GemmaModelService.getInstance().enqueueDownload(missing)
    val error = status(missing) { it is ModelStatus.Error } as ModelStatus.Error
    assertEquals(0, error.attemptNumber)
    assertTrue(error.message.contains("HTTP 404"), error.message)
  }
}
