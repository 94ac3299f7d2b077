/*
 * Implements an agent tool that unpacks a zip archive into a destination directory and reports the
 * written files as JSON. Each call gets its own Handler built from the context and arguments. The
 * handler first shows display text on the step, then checks the zip and the destination, then
 * extracts every non-directory entry on the IO dispatcher. Each outcome, success or failure, is
 * written to the step with setResponse rather than thrown, except coroutine cancellation.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

@ToolDescription(
  summary =
  "Extracts files from a test output zip file and saves them to a destination directory.",
  description =
  "Extracts files from a specified zip file (usually found in blaze-testlogs) and saves them into" +
          " a target directory in the project. Supports optionally flattening the zip structure or" +
          " preserving it. Use this tool instead of shell commands like unzip.",
  instructions =
  "Pass the absolute path to the zip file, the absolute path to the destination directory, and" +
          " optionally whether to flatten the structure. The tool will return a JSON object with" +
          " the list of extracted relative file paths.",
  examples =
  ["extract_test_outputs(zipFilePath = \"/path/to/blaze-testlogs/my_test/test.outputs" +
          "/outputs.zip\", destDirectoryPath = \"/path/to/project/migration_artifacts\", flatten" +
          " = true)"],
)
@ToolResult(description = "A JSON object containing the list of extracted relative file paths.")
class ExtractTestOutputsTool : Tool<ExtractTestOutputsToolArgs> {
  override val name: String = "extract_test_outputs"

  override val serializationId: String
    get() = "SimplePayload_ExtractTestOutputsTool_v2"

  override fun getPayloadSerializer() = SimplePayload.serializer(ExtractTestOutputsToolArgs.serializer())

  override fun createHandler(
    context: ToolContext,
    args: ExtractTestOutputsToolArgs,
  ): ToolHandler {
    return Handler(context = context, args = args)
  }

  private class Handler(private val context: ToolContext, val args: ExtractTestOutputsToolArgs) :
    ToolHandler {

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // Only the base name of the zip appears in the running and completed texts.
      val zipFileName = File(args.zipFilePath).name
      step.updatePayload(
        SimplePayload(
          args = args,
          runningDisplayText = "Extracting files from $zipFileName",
          completedDisplayText = "Extracted files from $zipFileName",
        )
      )

      val zipFile = File(args.zipFilePath)
      // A missing path and a path that is a directory both get the file-not-found status and end
      // the call before anything is created.
      if (!zipFile.exists() || !zipFile.isFile) {
        step.setResponse(
          Response.error(
            "Zip file does not exist: ${args.zipFilePath}",
            ToolExecutionStatus.ERR_FILE_NOT_FOUND,
          )
        )
        return
      }

      val destDir = File(args.destDirectoryPath)
      // The result of mkdirs is ignored; the isDirectory check below covers an existing directory,
      // a failed creation, and a path that is a regular file.
      withContext(Dispatchers.IO) { destDir.mkdirs() }

      if (!destDir.isDirectory) {
        step.setResponse(
          Response.error(
            "Destination path is not a directory or could not be created: ${args.destDirectoryPath}",
            ToolExecutionStatus.ERROR_OCCURRED,
          )
        )
        return
      }

      try {
        val extractedFiles = withContext(Dispatchers.IO) {
          // The canonical form resolves '..' and symlinks, so the ancestor check below compares
          // real locations.
          val canonicalDestDir = destDir.canonicalFile
          val extractedFilesList = mutableListOf<String>()
          ZipFile(zipFile).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
              val entry = entries.nextElement()
              if (!entry.isDirectory) {
                val destFile =
                  if (args.flatten) {
                    File(destDir, File(entry.name).name)
                  } else {
                    File(destDir, entry.name)
                  }

                // Reject entries that would resolve outside the destination directory.
                val canonicalDestFile = destFile.canonicalFile
                // For destination /p/out, an entry '../x.txt' without flatten resolves to
                // /p/x.txt. It fails this check and aborts the whole extraction, and files written
                // before it stay on disk.
                if (!FileUtil.isAncestor(canonicalDestDir, canonicalDestFile, false)) {
                  throw SecurityException("Zip entry is outside of the destination directory: ${entry.name}")
                }

                // Parent directories are created only after the check passes, so none are made
                // outside the destination.
                if (!args.flatten) {
                  destFile.parentFile?.mkdirs()
                }
                zip.getInputStream(entry).use { input ->
                  FileOutputStream(destFile).use { output -> input.copyTo(output) }
                }
                // destFile is built from destDir, so this is the entry's own path. The next line
                // turns its separators into forward slashes.
                val relativePath = destFile.relativeTo(destDir).path
                extractedFilesList.add(FileUtil.toSystemIndependentName(relativePath))
              }
            }
          }
          extractedFilesList
        }

        val jsonOutput = buildJsonObject {
          put("extractedFiles", JsonArray(extractedFiles.map { JsonPrimitive(it) }))
        }.toString()

        step.setResponse(Response.success(jsonOutput))
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        step.setResponse(
          Response.error(
            "Failed to extract zip: ${e.message}",
            ToolExecutionStatus.ERROR_OCCURRED,
          )
        )
      }
    }
  }
}
