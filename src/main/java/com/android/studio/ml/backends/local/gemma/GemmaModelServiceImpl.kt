/*
 * Tracks whether each local Gemma model is missing, downloading, failed or ready, and downloads
 * its files on request. The shared state is one StateFlow map from model to status: a loop polls
 * the disk every 5 seconds and retries failed downloads, and the download, cancel and delete paths
 * write to the same map. Each download is a coroutine in the service scope, paired with a
 * background progress task that waits on it and whose indicator can stop it. Files go under a
 * directory built from the GEMMA provider settings.
 */
package com.android.studio.ml.backends.local.gemma

import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.io.NioFiles
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job

@Service(Service.Level.APP)
class GemmaModelServiceImpl(private val coroutineScope: CoroutineScope) : GemmaModelService {
    /**
     * Every write goes through update with map plus, which swaps in a whole new map, so collectors
     * of modelStates see full snapshots.
     */
    internal val _modelStates = MutableStateFlow<Map<LocalGemmaModel, ModelStatus>>(emptyMap())
    override val modelStates: StateFlow<Map<LocalGemmaModel, ModelStatus>> =
        _modelStates.asStateFlow()

    /**
     * Holds the running job per model; a finished job removes its own entry.
     */
    private val downloadJobs = ConcurrentHashMap<LocalGemmaModel, Job>()
    /**
     * The value downloadFully returns for one file is added to the running byte total in
     * startDownloadJob.
     */
    internal var downloader: Downloader = Downloader()

    init {
        // Initialize with NotDownloaded state
        val initialStates = LocalGemmaModel.entries.associateWith { ModelStatus.NotDownloaded }
        // Every model starts as NotDownloaded until the first poll has checked its files.
        _modelStates.value = initialStates

        // polling every 5 secs
        coroutineScope.launch {
            while (isActive) {
                try {
                    // Settings are read again on each pass, so changes to the storage location are
                    // picked up; with no GEMMA settings the pass does nothing.
                    val gemmaProviderData = gemmaSetting()
                    if (gemmaProviderData != null) {
                        LocalGemmaModel.entries.forEach { model ->
                            modelFilesStatus(model, gemmaProviderData)?.let { newStatus ->
                                _modelStates.update { it + (model to newStatus) }
                            }
                            // Called for every model on every pass, so a failed download is
                            // retried about 5 seconds after the failure.
                            refreshDownloadJob(model, gemmaProviderData)
                        }
                    }
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so the loop ends with the scope; any other
                    // exception is dropped so one bad pass doesn't stop polling.
                    throw ce
                } catch (_: Exception) {
                }

                delay(5000.milliseconds)
            }
        }
    }

    /**
     * Returns Ready when either file set is fully on disk. Null means the current status should be
     * kept.
     */
    private fun modelFilesStatus(
        model: LocalGemmaModel,
        gemmaProviderData: ProviderData.GemmaProviderData
    ): ModelStatus? {
        val modelDir = modelDir(model, gemmaProviderData)
        // all on an empty list is true, so the isNotEmpty guard stops a model without legacy files
        // from counting as present.
        val legacyGgufFilesPresent = model.legacyGgufFiles.isNotEmpty() &&
                model.legacyGgufFiles.all { Files.exists(modelDir.resolve(it)) }

        val ggufFilesPresent = model.ggufFiles.isNotEmpty() &&
                model.ggufFiles.all { Files.exists(modelDir.resolve(it)) }

        if (!ggufFilesPresent && !legacyGgufFilesPresent) {
            return when {
                // Keeping Downloading and Error here stops the poll from erasing download progress
                // or the attempt number the retry logic reads.
                _modelStates.value[model] is ModelStatus.Downloading -> null
                _modelStates.value[model] is ModelStatus.Error -> null
                else -> ModelStatus.NotDownloaded
            }
        } else return ModelStatus.Ready
    }

    fun getModelStatus(model: LocalGemmaModel): ModelStatus {
        return _modelStates.value[model] ?: ModelStatus.NotDownloaded
    }

    override fun enqueueDownload(model: LocalGemmaModel) {
        // Nothing starts when no GEMMA settings exist; a request from here is attempt 0.
        val gemmaProviderData = gemmaSetting() ?: return
        startDownloadJob(model, gemmaProviderData, 0)
    }

    private fun refreshDownloadJob(
        model: LocalGemmaModel,
        gemmaProviderData: ProviderData.GemmaProviderData,
    ) {
        val currentStatus = _modelStates.value[model] ?: ModelStatus.NotDownloaded
        if (currentStatus is ModelStatus.Error) {
            // Attempt numbers go 0, 1, 2, 3, so a model gets at most four attempts; an Error with
            // attempt 3 stays as it is.
            if (currentStatus.attemptNumber < 3) {
                startDownloadJob(model, gemmaProviderData, currentStatus.attemptNumber + 1)
            }
        }
    }

    private fun startDownloadJob(
        model: LocalGemmaModel,
        gemmaProviderData: ProviderData.GemmaProviderData,
        attempt: Int
    ) {

        val currentStatus = _modelStates.value[model]
        if (currentStatus is ModelStatus.Downloading) {
            // already downloading
            return
        }
        // Downloading is set before the job launches, so a poll that runs now keeps this status
        // and won't start a second job.
        _modelStates.update { it + (model to ModelStatus.Downloading(0L)) }
        // Filled in by the progress task once it starts on its own thread; until then it is null
        // and the checks below are skipped.
        val running = Ref.ObjectRef<ProgressIndicator>()
        val job = coroutineScope.launch(Dispatchers.IO) {
            try {
                val modelDir = modelDir(model, gemmaProviderData)
                if (!Files.exists(modelDir)) {
                    Files.createDirectories(modelDir)
                }
                // Bytes of the files that finished downloading before the current one
                var totalDownloaded = 0L
                // Only the current gguf files are downloaded; legacy files only count as present
                // when they are already on disk.
                for (fileName in model.ggufFiles) {
                    if (!isActive) break
                    // Throws ProcessCanceledException when the user cancels the progress task.
                    running.element?.checkCanceled()
                    val url = model.downloadUrlBase + fileName + "?download=true"
                    val destination = modelDir.resolve(fileName)
                    destination.parent?.let {
                        Files.createDirectories(it)
                    }
                    // totalDownloaded counts only finished files, and onProgress adds the bytes of
                    // the current file. Example: a first file of 100 bytes is done and the second
                    // reports 40, so the status shows 140.
                    totalDownloaded += downloader.downloadFully(url, destination,
                        onProgress = { fileDownloaded ->
                            val totalBytes = fileDownloaded + totalDownloaded
                            _modelStates.update {
                                it + (model to ModelStatus.Downloading(totalBytes))
                            }
                            running.element?.let { pi ->
                                pi.checkCanceled()
                                // The cap keeps the bar below full until the job ends. Example:
                                // 1200 bytes against an approximate size of 1000 gives 0.99, shown
                                // as 99%.
                                val fraction =
                                    (totalBytes.toDouble() / model.approximateModelSize.toDouble()).coerceIn(
                                        0.0,
                                        0.99
                                    )
                                pi.fraction = fraction
                                pi.text = "Downloading ${model.displayName}... ${
                                    (fraction * 100).toInt()
                                }%"
                            }
                        }
                    )
                }
                // Ready is set only when the loop was not left early by cancellation.
                if (isActive) {
                    _modelStates.update { it + (model to ModelStatus.Ready) }
                }
            } catch (ce: CancellationException) {
                _modelStates.update { it + (model to ModelStatus.NotDownloaded) }
                throw ce
            } catch (pce: ProcessCanceledException) {
                _modelStates.update { it + (model to ModelStatus.NotDownloaded) }
                throw pce
            } catch (e: Exception) {
                Logger.getInstance(CoroutineScope::class.java)
                    .warn("Failed to download model files", e)
                _modelStates.update {
                    it + (model to ModelStatus.Error(
                        e.message ?: "Unknown error",
                        attemptNumber = attempt,
                    ))
                }
            } finally {
                // The two-argument remove deletes the entry only while it still maps to this job,
                // so a newer job for the same model stays registered.
                downloadJobs.remove(model, coroutineContext.job)
            }
        }
        downloadJobs[model] = job
        // The task runs in the background and blocks on the job. Its cancel button reaches the
        // download only through the indicator checks inside the job.
        ProgressManager.getInstance().run(object : Task.Backgroundable(
            null,
            "Downloading ${model.displayName}",
            true,
            PerformInBackgroundOption.ALWAYS_BACKGROUND
        ) {
            override fun run(indicator: ProgressIndicator) {
                running.element = indicator

                indicator.isIndeterminate = false
                indicator.fraction = 0.0
                indicator.text = "Downloading ${model.displayName}..."

                // Waits until the job ends, so the progress bar stays open for the whole download.
                runBlockingCancellable {
                    job.join()
                }
            }
        })
    }

    /**
     * The status becomes NotDownloaded at once, without waiting for the job to stop. The job's own
     * cancellation handler then writes the same status.
     */
    override fun cancelDownload(model: LocalGemmaModel) {
        val job = downloadJobs[model]
        job?.cancel()
        _modelStates.update { it + (model to ModelStatus.NotDownloaded) }
    }

    override fun deleteModelFiles(model: LocalGemmaModel) {
        coroutineScope.launch(Dispatchers.IO) {
            val job = downloadJobs[model]
            // Waits for any download to stop before deleting, so no file is still being written in
            // the directory.
            job?.cancelAndJoin()
            val modelStateManager = ModelDataStateManager.getInstance()
            val gemmaProviderData =
                modelStateManager.loadState().firstOrNull { it.providerType == ProviderType.GEMMA }
                    ?.providerData as? ProviderData.GemmaProviderData ?: return@launch

            val modelDir = modelDir(model, gemmaProviderData)
            NioFiles.deleteRecursively(modelDir)
            _modelStates.update { it + (model to ModelStatus.NotDownloaded) }
        }
    }

    private fun gemmaSetting(): ProviderData.GemmaProviderData? {
        val modelStateManager = ModelDataStateManager.getInstance()

        val gemmaProviderData =
            modelStateManager.loadState().firstOrNull { it.providerType == ProviderType.GEMMA }
                ?.providerData as? ProviderData.GemmaProviderData ?: return null

        return gemmaProviderData
    }

    private fun modelDir(
        model: LocalGemmaModel,
        gemmaProviderData: ProviderData.GemmaProviderData
    ): Path {
        val modelStorageLocation =
            gemmaProviderData.storageLocation.ifBlank { DEFAULT_STORAGE_LOCATION }
        return Path.of(modelStorageLocation, model.directory)
    }
}
