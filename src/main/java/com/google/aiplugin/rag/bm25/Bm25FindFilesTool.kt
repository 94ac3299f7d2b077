/*
 * Answers file-name queries by merging exact matches from the regular find-files search with
 * approximate matches from the BM25 index, but only when the shared RAG indexer is a Bm25Indexer;
 * otherwise it hands the call to the plain FindFilesHandler. The handler checks an optional
 * directory, runs the exact search, then runs the BM25 search restricted to that directory. It
 * caps the approximate hits relative to the exact count and fuses both lists by reciprocal rank.
 * It reports how many results came from each source, writes the full list to a session file when
 * it overflows the response, and returns text that separates exact from approximate matches. The
 * step payload is set twice: with only the arguments before any work, and with the results at the
 * end.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.FindFileResult
import com.google.aiplugin.agents.tools.search.FindFilesArgs
import com.google.aiplugin.agents.tools.search.FindFilesHandler
import com.google.aiplugin.agents.tools.search.FindFilesPayload
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.SemanticRoot
import com.google.aiplugin.agents.tools.search.formatResultsBySemanticRoot
import com.google.aiplugin.agents.tools.search.getFormattedFileSize
import com.google.aiplugin.agents.tools.search.writePlainText
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.reportBm25FindFilesToolMetrics
import com.google.studiobot.agentsdk.tools.MutableToolExecutionDataHolder
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.serialization.KSerializer

/**
 * Tool for finding files by name. It combines BM25 search results with the regular file search
 * results using reciprocal rank fusion.
 */
@ToolDescription(
  summary = "Returns the absolute paths to files whose names or paths match the given query.",
  description = "Finds all files in the project whose names contain the specified string (case-insensitive).",
  instructions =
    """This is the REQUIRED and ONLY tool for locating files by name or type across the entire project. It is fully recursive and searches through all directories. Use it to find ALL files of a specific extension (e.g., query = ".kt" or query = ".java").

The query supports glob patterns like `*.kt` or `src/**/Main.kt` and matches are case-insensitive.

The optional `directory` argument can be used to restrict the search to a specific directory. It only accepts absolute paths. When `directory` is provided, the directory must exist, and the tool performs a direct VFS traversal first.

This tool is exhaustive; if a file is not found here, it does not exist in the project.

If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, and specifies the file's absolute path in the response. Since each line in this plain text file represents exactly one search result, you can read the file in specific line ranges to implement pagination.

The plain text file output format:
<file_path> (<file_size>)
Example:
/path/to/src/MainActivity.kt (1.2KB)""",
)
@ToolResult(
  description = "A formatted plain text string with search results grouped by semantic root (Project source, Gradle, Android SDK) where each entry includes the file path."
)
/**
 * maxResults caps both the exact search and the fused list. maxResultsInResponse caps how many
 * entries appear in the response text and in the final payload.
 */
class Bm25FindFilesTool(
  private val maxResults: Int = 1600,
  private val maxResultsInResponse: Int = 160,
) : Tool<FindFilesArgs>, FindFilesTool {
  override val name: String = FIND_FILES_TOOL_NAME

  override val serializationId: String = "FindFilesPayload_Bm25FindFilesTool_v1"

  // The indexer type is checked each time a handler is created, so the choice between BM25 fusion
  // and plain find-files is made per call rather than once per tool.
  override fun createHandler(context: ToolContext, args: FindFilesArgs): ToolHandler {
    val indexer = RagIndexer.getInstance()
    return if (indexer is Bm25Indexer) {
      Handler(context, args, indexer, maxResults, maxResultsInResponse)
    } else {
      FindFilesHandler(context, args)
    }
  }

  override fun getPayloadSerializer(): KSerializer<out ToolCallPayload<FindFilesArgs>> = FindFilesPayload.serializer()

  companion object {
    const val FIND_FILES_TOOL_NAME = "find_files"
  }

  class Handler(
    val context: ToolContext,
    val args: FindFilesArgs,
    val indexer: Bm25Indexer,
    val maxResults: Int,
    val maxResultsInResponse: Int,
  ) : ToolHandler {
    private val projectRelativePathCalculator = ProjectRelativePathCalculator(context.project)
    private val logger = Logger.getInstance(Handler::class.java)

    override suspend fun run(
      step: MutableToolCallStep,
      trajectory: Trajectory,
    ) {
      // Recording the arguments first means the step still carries a payload when directory
      // validation returns early with an error.
      step.updatePayload(FindFilesPayload(args))

      // An empty directory means the whole project. When it is set, a failed validation becomes
      // the step's error response, and neither search runs.
      if (args.directory.isNotEmpty()) {
        val validation =
          FindFilesTool.validateDirectory(context.permissionChecker, context.project, args.directory)
        if (validation is FindFilesTool.Companion.DirectoryValidationResult.Failure) {
          step.setResponse(
            Response.error(
              message = validation.message,
              status = validation.status,
            )
          )
          return
        }
      }

      // These exact matches are the only results counted as exact later. They are already limited
      // to maxResults and scoped to the directory when one is given.
      val foundFiles =
        FindFilesTool.findFiles(
          context.permissionChecker,
          args.query,
          context.project,
          projectRelativePathCalculator,
          maxResults,
          args.directory,
        )

      val queryTerms = buildQueryTerms(args.query)
      // A null result from buildQueryTerms skips BM25 entirely. orEmpty then leaves the
      // approximate list empty, so only exact matches are returned.
      val rawFilesSearchedByBm25 = queryTerms?.let {
        val searchQuery = buildSearchQuery(indexer, it, includeContainingTerms = true)
        val bm25Files = searchByBm25(context.project, indexer, logger, searchQuery).map { it.virtualFile }
        
        if (args.directory.isEmpty()) {
          bm25Files
        } else {
          // If the directory no longer resolves here, every BM25 hit is dropped, while the exact
          // results from the earlier search are kept.
          val targetDir = FindFilesTool.findDirectory(context.permissionChecker, context.project, args.directory)
          if (targetDir == null) {
            emptyList()
          } else {
            // Keep only files inside the directory, not in siblings sharing its name as a prefix.
            bm25Files.filter {
              // For example, with targetDir /p/src, the file /p/src/A.kt passes because it starts
              // with "/p/src/", but /p/src2/A.kt fails. trimEnd keeps the separator from being
              // doubled when the path already ends in a slash.
              it.path == targetDir.path || it.path.startsWith(targetDir.path.trimEnd('/') + "/")
            }
          }
        }
      }.orEmpty()

      // Integer division makes the cap strict. With 10 exact matches, at most 2 approximate ones
      // are kept. With 1 to 3 exact matches, none are kept. Only when there is no exact match can
      // approximate results reach maxResults.
      val maxApproxResults = if (foundFiles.isEmpty()) {
        maxResults
      } else {
        // Limit the approximate matches to a quarter of the exact matches.
        foundFiles.size / 4
      }

      // The score filter also receives the exact matches. The quarter cap is applied after
      // filtering, so it keeps the highest-ranked survivors. In the fusion below, this list is
      // passed first and the exact list second.
      val filesSearchedByBm25 = queryTerms?.let {
        filterFilesByScoreThreshold(it, rawFilesSearchedByBm25, foundFiles)
      }.orEmpty().take(maxApproxResults)

      // Combine both results using reciprocal rank fusion.
      val mergedFoundFiles =
        reciprocalRankFusion<VirtualFile>(
            listOf(filesSearchedByBm25, foundFiles)
          )
          .take(maxResults)

      // Both counts are taken after the fused list is cut to maxResults. A file found by both
      // searches is counted in both.
      val bm25SearchCount = filesSearchedByBm25.count { it in mergedFoundFiles }
      val findFilesSearchCount = foundFiles.count { it in mergedFoundFiles }
      val totalIndexedDocs = indexer.numberOfIndexedDocs

      reportBm25FindFilesToolMetrics(
        resultCount = mergedFoundFiles.size,
        bm25Count = bm25SearchCount,
        findFilesCount = findFilesSearchCount,
        totalIndexedDocs = totalIndexedDocs,
      )
      
      (context.executionData as? MutableToolExecutionDataHolder)?.run {
        set(Bm25Constants.KEY_BM25, bm25SearchCount)
        set(Bm25Constants.KEY_FIND_FILES, findFilesSearchCount)
        set(Bm25Constants.KEY_TOTAL_INDEXED_DOCS, totalIndexedDocs)
      }

      // If results exceed the limit for the response, try to write them to a file.
      val limitedResults = mergedFoundFiles.take(maxResultsInResponse)
      // The overflow file is written only when the fused list is longer than the response cap. It
      // holds every fused result, not just the ones left out of the response.
      val fileContainingFullResults =
        if (mergedFoundFiles.size > limitedResults.size) {
          try {
            val sessionStorage = context.sessionStorage
            // Format as: file path (file size) - one per line
            val lines =
              mergedFoundFiles.map { file ->
                val sizeStr = file.getFormattedFileSize()?.let { " ($it)" } ?: ""
                "${file.path}$sizeStr"
              }
            sessionStorage.writePlainText(step, lines)
          } catch (e: Exception) {
            // A write failure is logged and gives null. The response then still states the total
            // count but gives no file path to read.
            logger.error("Failed to write full BM25 search results to file", e)
            null
          }
        } else null
      // A file counts as exact if the regular search found it, even when BM25 also returned it.
      // Only the files that fit in the response are split.
      val (exactResultsInResponse, approxResultsInResponse) = limitedResults.partition { it in foundFiles }

      val finalContentBuilder = StringBuilder()

      // This notice shows the total and, when available, the overflow file path before the first
      // page of results.
      if (mergedFoundFiles.size > maxResultsInResponse) {
        finalContentBuilder.append("There are ${mergedFoundFiles.size} results. ")
        if (fileContainingFullResults != null) {
          finalContentBuilder
            .append("You can obtain the full list by reading this file:")
            .append('\n')
          val sizeStr = fileContainingFullResults.getFormattedFileSize()?.let { " ($it)" } ?: ""
          finalContentBuilder
            .append("${fileContainingFullResults}$sizeStr")
            .append('\n')
        }
        finalContentBuilder.append("Here are the first $maxResultsInResponse results:\n\n")
      }

      // Exact results are grouped by their labelled content root. Directories get a trailing slash
      // so they can be told apart from files.
      if (exactResultsInResponse.isNotEmpty()) {
        val results =
          exactResultsInResponse
            .groupBy { SemanticRoot.getContentRootWithLabel(context.project, it) }
            .mapValues { entry ->
              entry.value.map { file ->
                FindFileResult(
                  "${file.path}${if (file.isDirectory) "/" else ""}",
                  fileSize = file.getFormattedFileSize(),
                )
              }
            }
        finalContentBuilder.append(formatResultsBySemanticRoot(context.project, results))
      }
      
      if (approxResultsInResponse.isNotEmpty()) {
        // The heading depends on what came before it. With exact entries shown, a separator
        // heading is used. With no exact match in the whole fused list, the text says no exact
        // match was found. Otherwise the exact matches exist but fell beyond the response cap, and
        // the plain heading is used.
        if (exactResultsInResponse.isNotEmpty()) {
          finalContentBuilder.append("\n\nHere are some approximate matches:\n")
        } else if (findFilesSearchCount == 0) {
          finalContentBuilder.append("We did not find an exact match for the file name in this project. But here are some approximate matches:\n")
        } else {
          finalContentBuilder.append("\n\nHere are some approximate matches:\n")
        }

        val approxResults = approxResultsInResponse.groupBy { SemanticRoot.getContentRootWithLabel(context.project, it) }
          .mapValues { entry ->
            entry.value.map { file ->
              FindFileResult(
                "${file.path}${if (file.isDirectory) "/" else ""}",
                fileSize = file.getFormattedFileSize(),
              )
            }
          }
        finalContentBuilder.append(formatResultsBySemanticRoot(context.project, approxResults))
      }
      
      // Trimming removes the leading blank lines that the approximate heading adds when it is the
      // first text in the response.
      val finalContent = finalContentBuilder.toString().trim()

      step.setResponse(Response.success(finalContent))

      // Only the files shown in the response are recorded here, while totalResults gives the full
      // fused count. usedFallback is true when any exact find-files match survived the fusion.
      step.updatePayload(
        FindFilesPayload(
          args,
          searchResults = limitedResults.map {
            // isExact follows the same split as the response text, so the payload and the text
            // agree on which entries are exact.
            SearchResult(
              isDirectory = it.isDirectory,
              absoluteFilePath = it.path,
              projectRelativeFilePath = projectRelativePathCalculator.getRelativePath(it),
              isExact = it in exactResultsInResponse,
            )
          },
          totalResults = mergedFoundFiles.size,
          usedFallback = (findFilesSearchCount > 0),
        )
      )
    }
  }
}
