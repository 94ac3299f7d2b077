/*
 * Compares each PNG screenshot in a before directory with the file at the same relative path in an
 * after directory, then writes a Markdown table report and returns a JSON summary. The handler's
 * run method checks both directories, collects PNGs from the before side, pairs them, and compares
 * up to three pairs at a time through comparePair. Each comparison decodes both images and passes
 * them to ImageComparisonUtils.compareRaw. A mismatched pair can be described by the invocation's
 * model, if one is present. Results for screenshots with no after counterpart are added after all
 * compared pairs, and then the report file is written.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.File
import java.io.IOException
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

@ToolDescription(
  summary =
    "Performs an automated batch visual comparison of all screenshots and writes a genuine visual audit report.",
  description =
    "Recursively discovers all PNG screenshots in the before and after directories, " +
      "aligns them by base name, performs safe pixel-by-pixel comparisons, " +
      "saves red-highlighted diff images for mismatches, queries the multi-modal AI model " +
      "for key visual details, and writes a verified visual audit progress report table " +
      "to the output path. " +
      "ALWAYS use this tool to generate the visual audit report—never write or fake the table manually.",
  examples = [],
)
@ToolResult(description = "A JSON object summarizing the batch verification results (total pairs, matches, mismatches, and report path).")
class VerifyBatchVisualParityTool : Tool<VerifyBatchVisualParityArgs> {
  /**
   * Identifier the agent uses to call this tool.
   */
  override val name: String = "verify_batch_visual_parity"

  override fun createHandler(context: ToolContext, args: VerifyBatchVisualParityArgs): ToolHandler {
    return Handler(context, args)
  }

  override fun getPayloadSerializer(): KSerializer<out ToolCallPayload<VerifyBatchVisualParityArgs>> {
    return SimplePayload.serializer(VerifyBatchVisualParityArgs.serializer())
  }

  /**
   * Names the payload serialization format; it is kept apart from the tool name above.
   */
  override val serializationId: String = "SimplePayload_VerifyBatchVisualParityTool_v1"

  /**
   * One before/after file pair whose relative paths from their directories are equal.
   */
  private data class AlignedPair(
    val relativePath: String,
    val beforeFile: File,
    val afterFile: File,
  )

  /**
   * Outcome for one screenshot; similarity is a fraction from 0.0 to 1.0, and discrepancies is
   * null only for a match.
   */
  private data class PairResult(
    val relativePath: String,
    val isMatch: Boolean,
    val similarity: Double,
    val discrepancies: String?,
  )

  /**
   * Runs one invocation using the tool context and the parsed arguments; it holds no state between
   * calls.
   */
  private class Handler(
    private val context: ToolContext,
    private val args: VerifyBatchVisualParityArgs,
  ) : ToolHandler {

    /**
     * Steps must run in this order: validate the directories, align the pairs, compare them, then
     * write the report and set the response. Every early return sets an error response and writes
     * no report.
     */
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(
        SimplePayload(
          args = args,
          runningDisplayText = "Running batch visual parity verification...",
          completedDisplayText = "Completed batch visual parity verification."
        )
      )

      val project = context.project
      val beforeDir = resolveProjectFile(project, args.beforeDirectoryPath)
      val afterDir = resolveProjectFile(project, args.afterDirectoryPath)

      // exists() is also true for a plain file, so only a missing path is rejected here.
      if (!withContext(Dispatchers.IO) { beforeDir.exists() }) {
        step.response = Response.error("Before directory not found at: ${args.beforeDirectoryPath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
        return
      }
      if (!withContext(Dispatchers.IO) { afterDir.exists() }) {
        step.response = Response.error("After directory not found at: ${args.afterDirectoryPath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
        return
      }

      val beforePngs = withContext(Dispatchers.IO) { findPngFiles(beforeDir) }
      if (beforePngs.isEmpty()) {
        step.response = Response.error("No screenshots found in before directory: ${args.beforeDirectoryPath}", ToolExecutionStatus.ERROR_OCCURRED)
        return
      }

      val pairs = mutableListOf<AlignedPair>()
      val missingResults = mutableListOf<PairResult>()

      // Pair alignment and missing file detection
      withContext(Dispatchers.IO) {
        for (beforeFile in beforePngs) {
          // Pairing uses the whole relative path, subfolders included, so before/a/x.png is only
          // matched with after/a/x.png.
          val relativePath = beforeFile.relativeTo(beforeDir).path
          val afterFile = File(afterDir, relativePath)
          if (afterFile.exists()) {
            pairs.add(AlignedPair(relativePath, beforeFile, afterFile))
          } else {
            // Screenshots found only in the after directory are never listed; only before-side
            // files can be reported as missing.
            missingResults.add(
              PairResult(
                relativePath = relativePath,
                isMatch = false,
                similarity = 0.0,
                discrepancies = "Comparison failed: Missing corresponding screenshot in after directory."
              )
            )
          }
        }
      }

      // This fails even when missing screenshots were found, so nothing is reported unless at
      // least one pair can be compared.
      if (pairs.isEmpty()) {
        step.response = Response.error("Could not align any screenshot pairs by base name between the directories.", ToolExecutionStatus.ERROR_OCCURRED)
        return
      }

      // Model used to describe the differences, if available
      val invocationContext = context as? InvocationContext
      // When the context is not an InvocationContext, model is null and mismatches get only a
      // pixel count.
      val model = invocationContext?.model
      // Resolve generation configuration
      val generationConfig = invocationContext?.generationConfig ?: GenerationConfig.defaultForAgent()

      val parallelism = 3
      // The semaphore caps how many comparePair calls run at once, each holding two decoded images
      // and possibly a model request.
      val semaphore = Semaphore(parallelism)

      // awaiting in list order keeps compareResults in the same order as pairs; if one comparison
      // throws, coroutineScope cancels the rest and run fails.
      val compareResults = coroutineScope {
        pairs.map { pair ->
          async {
            semaphore.withPermit {
              comparePair(pair, model, generationConfig)
            }
          }
        }.map { it.await() }
      }

      // Missing screenshots go to the end of the table, after every compared pair.
      val results = compareResults + missingResults

      // Generate Report
      val reportFile = resolveProjectFile(project, args.reportOutputPath)
      withContext(Dispatchers.IO) {
        // Ensure the report directory exists and drop any stale report
        reportFile.parentFile?.mkdirs()
        if (reportFile.exists()) {
          reportFile.delete()
        }
      }

      val reportBuilder = StringBuilder()
      reportBuilder.appendLine("# Verified Visual Audit Report")
      reportBuilder.appendLine()
      reportBuilder.appendLine("| Screenshot Filename | Comparison Status | Similarity Score | Discrepancy Summary |")
      reportBuilder.appendLine("|---|---|---|---|")

      var matchesCount = 0
      var mismatchesCount = 0

      for (res in results) {
        val status = if (res.isMatch) "Match" else "Mismatch"
        // Missing and unreadable screenshots are counted as mismatches, so matches plus mismatches
        // always equals results.size.
        if (res.isMatch) matchesCount++ else mismatchesCount++
        val scoreStr = String.format(Locale.US, "%.2f%%", res.similarity * 100.0)
        // Keep each summary on a single table row and escape pipes
        val discSummaryRaw = res.discrepancies ?: "No visual discrepancies detected."
        // For example, "shift|\nleft" becomes "shift\| left", so the row keeps exactly four cells.
        val discSummary = discSummaryRaw
          .replace("\r", " ")
          .replace("\n", " ")
          .replace("|", "\\|")

        reportBuilder.appendLine("| ${res.relativePath} | $status | $scoreStr | $discSummary |")
      }

      withContext(Dispatchers.IO) {
        reportFile.writeText(reportBuilder.toString())
      }

      // totalPairs counts every report row, including screenshots with no after file, not only the
      // aligned pairs.
      step.response = Response.success(
        JSON.encodeToString(
          BatchParitySummary.serializer(),
          BatchParitySummary(
            totalPairs = results.size,
            matches = matchesCount,
            mismatches = mismatchesCount,
            reportPath = reportFile.absolutePath
          )
        )
      )
    }

    /**
     * walkTopDown also visits subdirectories; the extension test ignores case, so ".PNG" files are
     * included.
     */
    private fun findPngFiles(dir: File): List<File> {
      val files = mutableListOf<File>()
      dir.walkTopDown().forEach { file ->
        if (file.isFile && file.extension.lowercase(Locale.US) == "png") {
          // Diff images are saved next to the after screenshots with this prefix, so a second run
          // over the same folders does not treat them as screenshots.
          if (!file.name.startsWith("diff_")) { // Filter out previous diff files
            files.add(file)
          }
        }
      }
      return files
    }

    /**
     * Always returns a PairResult; read errors, model errors and a missing model all become
     * mismatch rows, and only cancellation escapes.
     */
    private suspend fun comparePair(pair: AlignedPair, model: ModelApi?, generationConfig: GenerationConfig): PairResult {
      val images = withContext(Dispatchers.IO) {
        // ImageIO.read returns null when no installed reader can decode the file, so decode
        // failures and IOExceptions both end up as null.
        val b1 = try { ImageIO.read(pair.beforeFile) } catch (e: IOException) { null }
        val b2 = try { ImageIO.read(pair.afterFile) } catch (e: IOException) { null }
        if (b1 == null || b2 == null) null else Pair(b1, b2)
      } ?: run {
        return PairResult(pair.relativePath, false, 0.0, "Error: Failed to read or decode image bytes.")
      }

      val (before, after) = images
      // The diff path is written in the after screenshot's folder, e.g. after/home.png gives
      // after/diff_home.png.
      val diffFile = File(pair.afterFile.parentFile, "diff_${pair.afterFile.name}")

      val comp = withContext(Dispatchers.IO) {
        ImageComparisonUtils.compareRaw(before, after, diffFile)
      }

      // All three tests must pass: for example, 99.5% similarity with a PSNR of 34 is still a
      // mismatch, and different dimensions always are.
      val isMatch = comp.dimensionsMatch && comp.similarityPercentage >= 99.0 && comp.psnr >= 35.0
      // Turns a percentage into a fraction, e.g. 98.76 becomes 0.9876, which the report prints as
      // "98.76%".
      val similarityDouble = comp.similarityPercentage / 100.0

      if (isMatch) {
        // Cleanup diff file; failures are ignored
        try {
          withContext(Dispatchers.IO) {
            if (diffFile.exists()) {
              diffFile.delete()
            }
          }
        } catch (_: Exception) {
        }
        // A match carries no discrepancy text, so the report shows the default "No visual
        // discrepancies detected." line.
        return PairResult(pair.relativePath, true, similarityDouble, null)
      } else {
        if (model == null) {
          return PairResult(pair.relativePath, false, similarityDouble, "Mismatched pixels: ${comp.mismatchedPixels}. (Model not available for detailed description).")
        }

        try {
          // The prompt calls the first image the baseline and the second the Compose rendering, so
          // the blob order below must stay before then after.
          val queryPrompt = """Compare these two images: the first one (image 1) is the baseline XML rendering, and the second one (image 2) is the Jetpack Compose rendering.
Provide a detailed, itemized list of all visual discrepancies between the two layouts, focusing on elements position, alignment shifts, padding/margins, typography thickness/style, scroll state, shape dimensions, and color mismatches.
If they are identical, just say "The images match.""""

          // The original file bytes are sent, not the decoded images, and each blob's MIME type is
          // taken from its file.
          val (beforeBytes, afterBytes) = withContext(Dispatchers.IO) {
            pair.beforeFile.readBytes() to pair.afterFile.readBytes()
          }

          val systemPrompt = "You are a visual comparison assistant. Your role is purely to describe the differences between two layout renderings."
          val blobs = listOf(
            context.blobFactory.createBlob(beforeBytes, ImageComparisonUtils.getMimeType(pair.beforeFile)),
            context.blobFactory.createBlob(afterBytes, ImageComparisonUtils.getMimeType(pair.afterFile))
          )
          val chatMessage = UserChatMessage(queryPrompt, blobs)
          // Empty history and a single user message make every pair an independent request.
          val request = ModelRequest(systemPrompt, emptyList(), listOf(chatMessage), generationConfig)

          var responseText = ""
          // Streamed text chunks are joined in arrival order; chunks with no text are skipped.
          model.streamGenerateContent(request)
            .collect { chunk ->
              chunk.textChunk?.let { responseText += it }
            }

          // A blank model answer falls back to the mismatched pixel count, so every mismatch row
          // has some text.
          val discrepancies = responseText.trim().ifEmpty {
            "Mismatched pixels: ${comp.mismatchedPixels}."
          }
          return PairResult(pair.relativePath, false, similarityDouble, discrepancies)
        } catch (e: Exception) {
          // Cancellation is rethrown so the surrounding coroutineScope can stop; any other failure
          // is recorded in the row instead of failing the batch.
          if (e is CancellationException) throw e
          return PairResult(pair.relativePath, false, similarityDouble, "Mismatched pixels: ${comp.mismatchedPixels}. (AI visual query error: ${e.message}).")
        }
      }
    }
  }
}
