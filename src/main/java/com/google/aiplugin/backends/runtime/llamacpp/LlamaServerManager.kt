package com.google.aiplugin.backends.runtime.llamacpp

import com.android.studio.ml.backends.local.gemma.InferenceDevice
import com.android.studio.ml.backends.local.gemma.InferenceDevices
import com.android.studio.ml.backends.local.gemma.InferenceEngineHealthStatus
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.AppExecutorUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.APP)
class LlamaServerManager(private val cs: CoroutineScope) : Disposable {
  private val logger = Logger.getInstance(LlamaServerManager::class.java)
  private var processHandler: KillableProcessHandler? = null
  private var logWriter: PrintWriter? = null

  sealed class ServerStatus {
    data object Stopped : ServerStatus()

    data object Starting : ServerStatus()

    data class Running(val port: Int, val pid: Long?) : ServerStatus()

    data class Failed(val error: String) : ServerStatus()
  }

  private var loadedModelPaths: List<Path>? = null

  val status: ServerStatus
    get() = _status.value

  private fun updateStatus(newStatus: ServerStatus) {
    _status.value = newStatus
  }

  @VisibleForTesting fun getProcessHandlerForTesting(): KillableProcessHandler? = processHandler

  /** Queries the server's /v1/models endpoint to get currently loaded model names. */
  suspend fun listLoadedModels(): List<String> =
    withContext(Dispatchers.IO) {
      // Returns without a network call unless the server is Running.
      if (status !is ServerStatus.Running) return@withContext emptyList()

      val endpoint = LlamaServerConfig.getEffectiveEndpoint()
      try {
        val request = io.ktor.client.request.HttpRequestBuilder()
        request.url("$endpoint/v1/models")
        request.method = io.ktor.http.HttpMethod.Get

        val response = io.ktor.client.statement.HttpStatement(request, httpClient).execute()
        val body = response.body<String>()

        // Simple parsing of {"data": [{"id": "model_name", ...}, ...]}
        val json = com.google.gson.JsonParser.parseString(body).asJsonObject
        // A missing "data" array or "id" throws and is caught below, giving an empty list.
        json.getAsJsonArray("data").map { it.asJsonObject.get("id").asString }
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        logger.error("Failed to list loaded models", e)
        emptyList()
      }
    }

  suspend fun ejectModel(modelId: String) {
    // modelId is not used: the whole server stops and the loaded paths are cleared.
    stopServer()
  }

  /** Performs a health check against the llama-server "/health" endpoint. */
  suspend fun checkHealth(): InferenceEngineHealthStatus =
    withContext(Dispatchers.IO) {
      val endpoint = LlamaServerConfig.getEffectiveEndpoint()
      try {
        val request =
          io.ktor.client.request.HttpRequestBuilder().apply {
            url("$endpoint/health")
            method = HttpMethod.Get
            expectSuccess = false
          }

        val statement = HttpStatement(request, httpClient)
        val httpResponse = statement.execute()
        val response = httpResponse.bodyAsText()

        parseHealthJsonResponse(httpResponse.status.value, response)
      } catch (e: Exception) {
        logger.warn("Health check request failed", e)
        // A request that fails without a reply (connection error or timeout) is reported with the
        // exception message.
        InferenceEngineHealthStatus(503, e.message ?: "Connection failed", "")
      }
    }

  /** Parses a JSON response from the "/health" endpoint. */
  fun parseHealthJsonResponse(statusCode: Int, json: String): InferenceEngineHealthStatus {
    val deserializeToString =
      try {
        val health = jsonSerializer.decodeFromString<HealthResponse>(json)
        // The error message is preferred over status; valid JSON with neither gives an empty
        // string.
        health.error?.message ?: health.status ?: ""
      } catch (_: Exception) {
        // A body that is not this JSON shape still maps to "OK" on 200.
        if (statusCode == 200) "OK" else "HTTP error $statusCode"
      }

    return InferenceEngineHealthStatus(statusCode, deserializeToString, json)
  }

  /**
   * LAZY so nothing runs during construction, before the properties declared below exist; a
   * non-empty result is computed once and reused for the service's lifetime, while an empty one is
   * fetched again on the next call.
   */
  private val devices = cs.async(start = CoroutineStart.LAZY) { fetchDevices() }

  /** Returns a list of available devices that support inference. */
  suspend fun listDevices(): InferenceDevices {
    return devices.await().ifEmpty { fetchDevices() }
  }

  /**
   * Fetches available devices for inference from the llama.cpp binary.
   *
   * Runs the CLI with `--list-devices` and parses the output into InferenceDevices.
   *
   * @return A list of available devices. Returns an empty list if the binary fails to run or
   *   parsing fails.
   */
  suspend fun fetchDevices(): InferenceDevices = withContext(Dispatchers.IO) {
    // Without a server binary path the result is an empty list and no process is run.
    val commandLine = GeneralCommandLine()
      .withExePath(LlamaServerConfig.effectiveServerPath?.toString() ?: return@withContext emptyList())
      .withParameters(listOf("--list-devices"))

    try {
        logger.info("Fetching available devices: ${commandLine.commandLineString}")
        val result = ExecUtil.execAndGetOutput(commandLine)

        if (result.exitCode != 0) {
            logger.warn("llama-cli --list-devices failed with exit code: ${result.exitCode}. Stderr: ${result.stderr}")
            return@withContext emptyList()
        }

        parseDevices(result.stdout)
    } catch (e: Exception) {
        logger.error("Failed to execute llama-cli --list-devices", e)
        emptyList()
    }
  }

  /**
   * Lines not matching deviceRegex, or without a number in either RAM part, are dropped. Example:
   * "GPU0 (8192 MiB, 7000 MiB free)" gives name "GPU0", total 8192, free 7000.
   */
  fun parseDevices(output: String) =
        output.lines().mapNotNull { line ->
          // Expected line format: "<name>(<total RAM>, <free RAM>)"
          val match = deviceRegex.matchEntire(line.trim())
          if (match != null) {
            val name = match.groupValues[1].trim()
            val totalRamStr = match.groupValues[2]
            val freeRamStr = match.groupValues[3]

            // Extract the first number from each RAM value
            val totalRam = extractFirstNumber(totalRamStr)
            val freeRam = extractFirstNumber(freeRamStr)

            if (totalRam != null && freeRam != null) {
              InferenceDevice(
                name,
                totalRam,
                freeRam
              )
            } else null
          } else null
        }
  .toList()


  private fun extractFirstNumber(input: String?): Int? {
    if (input == null) return null

    val value = "\\d+".toRegex().find(input)?.value ?: return null
    // Only the first run of digits counts, so "7.5 GiB" gives 7; digits beyond Int range throw,
    // which fetchDevices catches, and then every device is lost.
    return value.toInt()
  }

  /**
   * Ensures the llama-server is running with the given model paths.
   */
  suspend fun ensureRunning(
    modelPaths: List<Path>,
    inactivityTimeout: Duration,
    startWrapper:
      (suspend (performStart: suspend () -> Boolean) -> Boolean)? =
      null,
  ): Boolean {
    // Synchronize to prevent race conditions where two concurrent requests might try to start the
    // server.
    return startMutex.withLock {
      val currentStatus = status
      // Starting or Failed states fall through and start a new server without calling stopServer.
      if (currentStatus is ServerStatus.Running) {
        // If the server is already running, but it's running for a different model, eject it and
        // start the correct one
        if (modelPaths == loadedModelPaths) {
          return@withLock true
        }
        stopServer()
      }

      if (startWrapper != null) {
        // The wrapper's return value becomes the result; if it never invokes the start action, no
        // server is started.
        startWrapper { startServer(modelPaths, inactivityTimeout) }
      } else {
        startServer(modelPaths, inactivityTimeout)
      }
    }
  }

  private suspend fun startServer(modelPaths: List<Path>, inactivityTimeout: Duration): Boolean {
    // A configured model path wins; otherwise the first file not named "mmproj…", else the first
    // path; an empty list with no configured path gives Failed.
    val baseModelPath =
      LlamaServerConfig.effectiveModelPath
        ?: modelPaths.find { !it.fileName.toString().startsWith("mmproj") }
        ?: modelPaths.firstOrNull()

    if (baseModelPath == null) {
      updateStatus(ServerStatus.Failed("Model path not configured"))
      return false
    }

    val modelFile = baseModelPath.toFile()
    if (!modelFile.exists()) {
      updateStatus(ServerStatus.Failed("Model file not found: ${modelFile.absolutePath}"))
      return false
    }

    // Only the first "mmproj…" file is passed; any others are ignored.
    val mmprojModelPath = modelPaths.find { it.fileName.toString().startsWith("mmproj") }
    if (mmprojModelPath != null) {
      val mmprojFile = mmprojModelPath.toFile()
      if (!mmprojFile.exists()) {
        updateStatus(ServerStatus.Failed("Multimodal projection model file not found: ${mmprojFile.absolutePath}"))
        return false
      }
    }

    val serverPath = LlamaServerConfig.effectiveServerPath
    if (serverPath == null) {
      updateStatus(ServerStatus.Failed("llama-server binary not found"))
      return false
    }

    val serverFile = serverPath.toFile()
    if (!serverFile.exists()) {
      updateStatus(ServerStatus.Failed("llama-server binary file not found: ${serverFile.absolutePath}"))
      return false
    }

    if (!serverFile.canExecute()) {
      // Attempt to set executable permission
      serverFile.setExecutable(true)
      if (!serverFile.canExecute()) {
        updateStatus(ServerStatus.Failed("llama-server found but is not executable: ${serverFile.absolutePath}"))
        return false
      }
    }

    // Set before launch; stopServer only returns early on Stopped, so cleanup on the failure paths
    // below still runs.
    updateStatus(ServerStatus.Starting)

    // Each start truncates the previous log; autoFlush lets output reach the file as it arrives.
    val fileWriter = openServerLog()
    logWriter = fileWriter
    try {
      val commandLine =
        GeneralCommandLine()
          .withExePath(serverFile.absolutePath)
          .withParameters(
            buildServerCommand(baseModelPath, mmprojModelPath, inactivityTimeout)
          )
          .withRedirectErrorStream(true)

      // Set library paths for dylib/so on Linux/macOS.
      serverFile.parentFile?.absolutePath?.let { parentDir ->
        commandLine.environment["LD_LIBRARY_PATH"] = parentDir
        // These replace any inherited value rather than adding to it.
        commandLine.environment["DYLD_LIBRARY_PATH"] = parentDir
        commandLine.environment["GGML_BACKEND_PATH"] = parentDir
      }

      logger.info("Starting llama-server: ${commandLine.commandLineString}")
      val handler = object : KillableProcessHandler(commandLine) {}
      processHandler = handler

      val timestamp =
        LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
      fileWriter.println("=== llama-server started at $timestamp ===")
      handler.addProcessListener(
        object : ProcessListener {
          override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            fileWriter.print(event.text)
          }

          override fun processTerminated(event: ProcessEvent) {
            handleServerDeath(handler, event.exitCode)
          }
        }
      )

      // Start the process - this launches the OS process asynchronously
      processHandler?.startNotify()

      if (waitForHealth(60_000)) {
        updateStatus(
          ServerStatus.Running(
            LlamaServerConfig.effectivePort,
            processHandler?.process?.pid(),
          )
        )
        // Recorded only after the server is healthy; ensureRunning compares this list by equality,
        // so the same paths in a different order cause a restart.
        loadedModelPaths = modelPaths
        return true
      } else {
        // Ask the process to exit; stopServer schedules a force-kill in case it does not.
        stopServer()
        // Failed is set after stopServer because stopServer sets Stopped; in the other order
        // Failed would be overwritten.
        updateStatus(ServerStatus.Failed("Server failed to become healthy"))
        return false
      }
    } catch (e: Exception) {
      // Use NonCancellable so that the server is always destroyed even when the coroutine is
      // cancelled.
      withContext(NonCancellable) { stopServer() }
      // Cleanup runs first, then cancellation is rethrown so the caller's coroutine still cancels;
      // other errors become Failed.
      if (e is CancellationException) throw e
      logger.error("Failed to start llama-server", e)
      updateStatus(ServerStatus.Failed("Failed to start: ${e.message}"))
      return false
    }
  }

  private fun openServerLog(): PrintWriter {
    return try {
      val logDir = PathManager.getLogDir().toFile()
      logDir.mkdirs()
      val logFile = File(logDir, LLAMA_CPP_LOG_FILE_NAME)
      val pw = PrintWriter(FileWriter(logFile, /* append= */ false), /* autoFlush= */ true)
      logger.info("llama-server output logging to: ${logFile.absolutePath}")
      pw
    } catch (e: Exception) {
      logger.error("Failed to open server log file", e)
      PrintWriter(java.io.Writer.nullWriter()) // discards output so callers need no null checks
    }
  }

  private fun buildServerCommand(
    baseModelPath: Path,
    multimodalPath: Path? = null,
    inactivityTimeout: Duration,
  ) = buildList {
    add("-m")
    add(baseModelPath.toString())

    if (multimodalPath != null) {
      add("--mmproj")
      add(multimodalPath.toString())
    }
    add("--port")
    add(LlamaServerConfig.effectivePort.toString())
    add("-c")
    add(LlamaServerConfig.effectiveContextSize.toString())
    add("-ngl")
    val gpuLayers = LlamaServerConfig.effectiveGpuLayers
    add(gpuLayers.toString())

    // If GPU offloading is disabled (ngl 0), explicitly tell llama.cpp not to use any devices.
    if (gpuLayers == 0) {
      add("--device")
      add("none")
    }

    // Zero or negative disables the flag; fractions are truncated, so 90.5 s becomes "90" and any
    // value under 1 s becomes "0".
    if (inactivityTimeout.isPositive()) {
      add("--sleep-idle-seconds")
      add(inactivityTimeout.inWholeSeconds.toString())
    }

    if (LlamaServerConfig.effectiveVerbose || ApplicationManager.getApplication().isInternal) {
      add("--verbose")
    }
  }

  /**
   * Polls /health every 500ms until the server responds with HTTP 200 or the process dies,
   * giving up after [timeoutMs].
   */
  private suspend fun waitForHealth(timeoutMs: Long): Boolean {
    val endpoint = LlamaServerConfig.getEffectiveEndpoint()

    // Timeout yields null, mapped to false; the loop also stops when stopServer or
    // handleServerDeath has nulled processHandler.
    return withTimeoutOrNull(timeoutMs.milliseconds) {
      var healthy = false
      while (true) {
        val handler = processHandler ?: break
        // If the process finished (crashed or exited), stop immediately.
        if (handler.isProcessTerminated) break
        // Only HTTP 200 counts; any other code or an exception keeps polling every 500 ms until
        // the 60 s budget in startServer runs out.
        if (checkHealth(endpoint)) {
          healthy = true
          break
        }
        delay(500.milliseconds)
      }
      healthy
    } ?: false
  }

  /**
   * Blocking call with 2 s connect and 2 s read timeouts, so one probe can take up to about 4 s of
   * the wait budget.
   */
  private fun checkHealth(endpoint: String): Boolean {
    return try {
      val url = URI("$endpoint/health").toURL()
      val connection = url.openConnection() as HttpURLConnection
      try {
        connection.connectTimeout = 2000
        connection.readTimeout = 2000
        connection.requestMethod = "GET"

        val responseCode = connection.responseCode

        responseCode == 200
      } finally {
        connection.disconnect()
      }
    } catch (_: Exception) {
      false // Server not ready yet — expected during the startup health-poll loop
    }
  }

  /**
   * Called by the server process listener when the server process exits unexpectedly
   * (i.e. we did not call [stopServer] first).
   * Cleans up internal state and updates the status to [ServerStatus.Failed].
   */
  internal fun handleServerDeath(handler: KillableProcessHandler, exitCode: Int) {
    // If processHandler was already nulled (stopServer called), we exited cleanly — do nothing.
    if (processHandler != handler) return
    // If status is already Stopped, stopServer was called — this is a clean exit.
    if (status is ServerStatus.Stopped) return

    // Runs on the process listener's thread; clears the same state stopServer clears, but ends in
    // Failed instead of Stopped.
    logger.warn("llama-server process died with exit code $exitCode")
    processHandler = null
    logWriter?.close()
    logWriter = null
    loadedModelPaths = null
    updateStatus(ServerStatus.Failed("Server died unexpectedly (exit code $exitCode)"))
  }

  fun stopServer() {
    // Nothing to do if the server is already stopped.
    if (status is ServerStatus.Stopped) return

    // Status must become Stopped before the process is destroyed: the termination listener calls
    // handleServerDeath, which treats an exit under Stopped as clean rather than as a failure.
    updateStatus(ServerStatus.Stopped)
    loadedModelPaths = null
    processHandler?.let { handler ->
      if (!handler.isProcessTerminated) {
        logger.info("Stopping llama-server")
        destroyProcessSafely(handler)
        // destroyProcess only asks the process to exit; after 2 s a still-running process is
        // killed.
        scheduleForceKill(handler)
      }
    }
    processHandler = null
    logWriter?.close()
    logWriter = null
  }

  private fun destroyProcessSafely(handler: KillableProcessHandler) {
    try {
      handler.destroyProcess()
    } catch (e: Exception) {
      logger.warn("Failed to destroy process", e)
    }
  }

  private fun scheduleForceKill(handler: KillableProcessHandler) {
    try {
      AppExecutorUtil.getAppScheduledExecutorService()
        .schedule(
          {
            if (!handler.isProcessTerminated) {
              logger.warn("Force killing llama-server")
              handler.killProcess()
            }
          },
          2,
          TimeUnit.SECONDS,
        )
    } catch (e: Exception) {
      logger.warn("Failed to schedule force-kill task", e)
    }
  }

  fun isRunning(): Boolean {
    return status is ServerStatus.Running
  }

  private val _status = MutableStateFlow<ServerStatus>(ServerStatus.Stopped)
  internal val httpClient = HttpClient(CIO) {
    expectSuccess = true
    install(HttpTimeout) {
      // This 1 s limit applies to every request through httpClient, including /v1/models and
      // /health.
      requestTimeoutMillis = 1000
    }
  }
  private val jsonSerializer = Json {
    ignoreUnknownKeys = true
  }

  private val startMutex = Mutex()

  private val deviceRegex = Regex("^(.+)\\(([^,]+),\\s*([^)]+)\\)$")

  @Serializable
  data class HealthResponse(
    val status: String? = null,
    val error: HealthError? = null
  )

  @Serializable
  data class HealthError(
    val code: Int? = null,
    val message: String? = null,
    val type: String? = null
  )

  /**
   * The server is stopped before the client is closed.
   */
  override fun dispose() {
    stopServer()
    httpClient.close()
  }

  companion object {
    const val LLAMA_CPP_LOG_FILE_NAME = "llama-server.log"

    @JvmStatic
    fun getInstance(): LlamaServerManager {
      return ApplicationManager.getApplication().getService(LlamaServerManager::class.java)
    }
  }
}
