/*
 * Runs a code search tool call: the terms become a Lucene query over file paths and contents, a
 * BM25 search gives hits, and the hits are reranked and capped. A producer coroutine, 16 worker
 * coroutines and a collecting loop then pass each hit through two channels, adding a highlight
 * snippet and content root. The results gather in a shared ConcurrentLinkedQueue. While they
 * arrive, a monitor callback rebuilds the step payload from that queue. Once the queue is
 * complete, run sorts the results back into rerank order, publishes the final payload, reports
 * metrics and formats a response grouped by content root. When results overflow the response, the
 * full list is written to a plain text file.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.createMonitorJob
import com.google.aiplugin.agents.tools.search.formatSearchResults
import com.google.aiplugin.agents.tools.search.getFormattedFileSize
import com.google.aiplugin.agents.tools.search.takeElementsNotExceedingCharsLimit
import com.google.aiplugin.agents.tools.search.writePlainText
import com.google.aiplugin.lucene.queryparser.classic.QueryParser
import com.google.aiplugin.lucene.search.BooleanClause
import com.google.aiplugin.lucene.search.BooleanQuery
import com.google.aiplugin.lucene.search.IndexSearcher
import com.google.aiplugin.lucene.search.Query
import com.google.aiplugin.lucene.search.highlight.Highlighter
import com.google.aiplugin.lucene.search.highlight.NullFragmenter
import com.google.aiplugin.lucene.search.highlight.QueryScorer
import com.google.aiplugin.lucene.search.highlight.SimpleHTMLFormatter
import com.google.aiplugin.rag.internal.MatchingFile
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.reportRagToolError
import com.google.aiplugin.rag.internal.reportRagToolMetrics
import com.google.aiplugin.rag.lucene.getVirtualFileIdForDoc
import com.google.aiplugin.rag.lucene.getVersion
import com.google.aiplugin.rag.processing.Bm25SearchResult
import com.google.aiplugin.rag.processing.RagReranker
import com.google.aiplugin.rag.processing.findVirtualFileById
import com.google.studiobot.agentsdk.tools.MutableToolExecutionDataHolder
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.VisibleForTesting

/**
 * The instructions promise one result per line in the overflow file; toResponse builds each line
 * as the path, an optional size in parentheses, then either ": snippet" or the snippet-skipped
 * marker.
 */
@ToolDescription(
  summary = "Searches an index of the user's code base",
  description =
    "The index is created by Lucene, " +
      "and contains a field for the file name and one for its contents.",
  instructions =
    """This tool uses BM25 based on Apache Lucene, so it is powerful for fuzzy search when you
do not know the exact symbols or matching strings to search. Use this tool when answering the
user's query requires first searching through the codebase in natural language. When using this
tool, if there are not enough relevant results, consider widening the search terms and search again.

If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, and specifies the file's absolute path in the response. Since each line in this plain text file represents exactly one search result, you can read the file in specific line ranges to implement pagination.


The plain text file output format:
<file_path>: <matching_text>
Example:
/path/to/src/MainActivity.kt: class MainActivity : AppCompatActivity() {}""",
)
@ToolResult(
  description =
    "A formatted plain text string with search results grouped by semantic root " +
      "(Project source, Gradle, Android SDK) where each entry includes the file path " +
      "and search result previews for that file.",
)
/**
 * maxResults caps how many reranked hits get snippets (1600 by default); maxResultsInResponse caps
 * the entries shown in both the payload and the response (160 by default).
 */
class Bm25SearchTool(
  private val maxResults: Int = 1600,
  private val maxResultsInResponse: Int = 160,
) : Tool<Bm25SearchTool.Args> {
  override val name = "code_search"
  override val serializationId = "SearchCodebasePayload_Bm25SearchTool_v1"

  override fun createHandler(
    context: ToolContext,
    args: Args,
  ) = Handler(context, args, maxResults, maxResultsInResponse)

  override fun getPayloadSerializer() = SearchCodebasePayload.serializer()

  /**
   * buildSearchQuery escapes each term and joins the terms with OR, so a file needs to match only
   * one term, in its path or its contents.
   */
  @Serializable
  @SerialName("Bm25SearchArgs")
  data class Args(
    @ToolArgument(description = "List of string terms that should be present in the file content.")
    val terms: List<String>,
  )

  /**
   * One handler serves one tool call; its path calculator turns matched files into
   * project-relative paths for the payload.
   */
  class Handler(
    val context: ToolContext,
    val args: Args,
    val maxResults: Int,
    val maxResultsInResponse: Int,
  ) : ToolHandler {
    private val projectRelativePathCalculator = ProjectRelativePathCalculator(context.project)

    private val logger = thisLogger()

    // Steps run strictly in sequence: search and rerank, parallel snippet processing, final
    // refine, payload update, metrics, response. Each later step depends on the complete
    // accumulator filled by processSearchResults.
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(SearchCodebasePayload(args))

      // Any other indexer type, or none at all, ends the call with an error response before any
      // search runs.
      val indexer = RagIndexer.getInstance()
      if (indexer !is Bm25Indexer) {
        logger.warn("Bm25 Indexer is not active")
        reportRagToolError("Bm25 Indexer is not active in code_search")
        step.setResponse(
          Response.error("code search is disabled", ToolExecutionStatus.ERROR_OCCURRED)
        )
        return
      }

      // The elapsed time covers search, reranking, snippet processing and the final payload
      // update, but not metrics or response formatting.
      val startTime = System.currentTimeMillis()

      val (query, matchingFiles) = searchAndRerank(indexer)

      val processedItemsAccumulator = ConcurrentLinkedQueue<ProcessedItem>()
      processSearchResults(step, indexer, query, matchingFiles, processedItemsAccumulator)

      // This refine runs after the collecting loop has drained the channel, so it sees every item,
      // unlike the partial snapshots taken by the monitor callback.
      val (pathToProcessedResultMap, result) = refine(processedItemsAccumulator.toList())
      updatePayload(step, result.matchingFiles, pathToProcessedResultMap)

      val millis = (System.currentTimeMillis() - startTime)
      val numberOfIndexedDocs = indexer.numberOfIndexedDocs
      reportMetrics(context, result.matchingFiles, pathToProcessedResultMap, millis, numberOfIndexedDocs)
      step.setResponse(toResponse(result, context, step, maxResultsInResponse))
    }

    // index is the item's position in the reranked list; workers finish out of order, and refine
    // sorts on index to restore rerank order.
    private data class ProcessedItem(
      val index: Int,
      val path: String,
      val processedResult: Bm25SearchResult,
      val matchingFile: MatchingFile,
    )

    private suspend fun searchAndRerank(indexer: Bm25Indexer): Pair<Query, List<Bm25SearchResult>> {
      val query = indexer.buildSearchQuery(args.terms)
      val results = indexer.bm25Search(query, logger)
      /**
       * Checking cancellation after the search and after reranking stops a cancelled call before
       * it does the next costly stage.
       */
      Cancellation.checkCancelled()
      val rerankedResults = RagReranker.rerank(context.project, results)
      Cancellation.checkCancelled()
      /**
       * The cap applies after reranking, so the kept entries are the top reranked ones, not the
       * top raw BM25 hits.
       */
      return query to rerankedResults.take(maxResults)
    }

    private fun refine(
      items: Collection<ProcessedItem>
    ): Pair<Map<String, Bm25SearchResult>, RagSearchToolResult> {
      // associate keeps the last value for a repeated path, so if two items share a path the map
      // holds the later one while allMatchingFiles keeps both.
      val sortedItems = items.sortedBy { it.index }
      val pathToProcessedResultMap = sortedItems.associate { it.path to it.processedResult }
      val allMatchingFiles = sortedItems.map { it.matchingFile }
      return pathToProcessedResultMap to RagSearchToolResult(allMatchingFiles)
    }

    @Throws(CancellationException::class)
    private suspend fun processSearchResults(
      step: MutableToolCallStep,
      indexer: Bm25Indexer,
      query: Query,
      results: List<Bm25SearchResult>,
      processedItemsAccumulator: ConcurrentLinkedQueue<ProcessedItem>,
    ) {
      // Unlimited capacity means neither the producer nor the workers ever suspend on send,
      // whatever the collector's pace.
      val searchResultsChannel = Channel<IndexedValue<Bm25SearchResult>>(Channel.UNLIMITED)
      val processedSearchResultsChannel = Channel<ProcessedItem>(Channel.UNLIMITED)

      val populateJob =
        context.scope.launch {
          results.withIndex().forEach { searchResultsChannel.send(it) }
        }
      // The input channel closes however populateJob ends, whether normally, by failure or by
      // cancellation, so the workers' for-loops always end.
      populateJob.invokeOnCompletion { searchResultsChannel.close() }

      // The count starts at the number of workers. Only the worker that brings it to zero closes
      // the output channel, so no worker sends to a closed channel and the collecting loop ends
      // only after every worker exits.
      val activeProcessors = AtomicInteger(16)
      val processingJobs = List(16) {
        context.scope.launch {
          try {
            for ((index, searchResult) in searchResultsChannel) {
              val virtualFile = searchResult.virtualFile
              // A null snippet (a directory, a binary file or an error) becomes the empty string,
              // which toResponse later writes as the snippet-skipped marker.
              val matchingText =
                indexer.getMatchingText(query, virtualFile, logger) ?: MATCHING_TEXT_NOT_POPULATED
              val processedResult = searchResult.copy(matchingText = matchingText)
              val path = virtualFile.path
              // Files outside any content root get an empty root path, and toResponse groups all
              // of them together under that key.
              val contentRootPath = readAction {
                ProjectFileIndex.getInstance(context.project).getContentRootForFile(virtualFile)?.path
              } ?: ""
              processedSearchResultsChannel.send(
                ProcessedItem(
                  index,
                  path,
                  processedResult,
                  MatchingFile(path = path, matchingText = matchingText, contentRootPath = contentRootPath),
                )
              )
            }
          } finally {
            // The last worker to finish closes the output channel.
            if (activeProcessors.decrementAndGet() == 0) {
              processedSearchResultsChannel.close()
            }
          }
        }
      }

      // The callback rebuilds the payload from a snapshot of the accumulator, so the step shows
      // partial results while the workers are still running. The job may be null, hence the safe
      // cancel below.
      val updateJob = createMonitorJob(context.scope) {
        val (pathToProcessedResultMap, result) = refine(processedItemsAccumulator.toList())
        updatePayload(step, result.matchingFiles, pathToProcessedResultMap)
      }

      // The loop ends when the last worker closes the output channel. The finally block cancels
      // every job, so none outlives the call if the loop exits through cancellation or an
      // exception.
      try {
        for (processedSearchResult in processedSearchResultsChannel) {
          processedItemsAccumulator.add(processedSearchResult)
        }
      } finally {
        populateJob.cancel()
        processingJobs.forEach { it.cancel() }
        updateJob?.cancel()
      }
    }

    private suspend fun updatePayload(
      step: MutableToolCallStep,
      matchingFiles: List<MatchingFile>,
      pathToProcessedResultMap: Map<String, Bm25SearchResult>,
    ) {
      // Entries are first trimmed to the shared character limit on snippet length and then cut to
      // maxResultsInResponse, the same trimming toResponse applies.
      val searchResults = matchingFiles.takeElementsNotExceedingCharsLimit { it.matchingText.length }
      val resultsInResponse = searchResults.take(maxResultsInResponse)
      // The virtual file is found by path to fill the directory flag and the relative path. If it
      // is missing, the flag is false and the absolute path stands in for the relative one.
      val searchResultsInPayload = readAction {
        resultsInResponse.map { matchingFile ->
          val virtualFile = pathToProcessedResultMap[matchingFile.path]?.virtualFile
          SearchResult(
            isDirectory = virtualFile?.isDirectory ?: false,
            absoluteFilePath = matchingFile.path,
            projectRelativeFilePath =
              virtualFile?.let { projectRelativePathCalculator.getRelativePath(it) } ?: matchingFile.path,
            preview = matchingFile.matchingText,
          )
        }
      }
      // The total passed is the size of the full list, so the payload can show that more files
      // matched than it lists.
      step.updatePayload(SearchCodebasePayload(args, searchResultsInPayload, matchingFiles.size))
    }

    private fun toResponse(
      searchRagToolResult: RagSearchToolResult,
      context: ToolContext,
      step: MutableToolCallStep,
      maxResultsInResponse: Int,
    ): Response =
      if (searchRagToolResult.matchingFiles.isEmpty()) {
        // An empty result is still a success response carrying NO_MATCH_FOUND, not an error.
        Response.success(NO_MATCH_FOUND)
      } else {
        // Convert to response format
        val searchResults =
          searchRagToolResult.matchingFiles.takeElementsNotExceedingCharsLimit { it.matchingText.length }
        val resultsInResponse = searchResults.take(maxResultsInResponse)
        // Each file gives one entry holding its single snippet and its formatted size, and entries
        // are grouped under their content root path.
        val resultsByRoot =
          resultsInResponse
            .groupBy { it.contentRootPath }
            .mapValues { (_, matchingFiles) ->
              matchingFiles.map { matchingFile ->
                Bm25ToolResult(
                  matchingFile.path,
                  listOf(Bm25ToolResult.ResultInPath(matchingFile.matchingText)),
                  getFormattedFileSize(matchingFile.path),
                )
              }
            }

        val plainText =
          if (searchRagToolResult.matchingFiles.size > resultsInResponse.size) {
            val fullResults =
              searchRagToolResult.matchingFiles.map { matchingFile ->
                val lineContent =
                  if (matchingFile.matchingText.isEmpty()) " ($SNIPPET_SKIPPED)"
                  else ": ${matchingFile.matchingText}"
                val fileSize = getFormattedFileSize(matchingFile.path)
                val fileSizeSuffix = if (fileSize != null) " ($fileSize)" else ""
                "${matchingFile.path}$fileSizeSuffix$lineContent"
              }
            context.sessionStorage.writePlainText(step, fullResults)
          } else {
            null
          }

        Response.success(
          formatSearchResults(
            context.project,
            resultsByRoot,
            maxResultsInResponse,
            searchRagToolResult.matchingFiles.size,
            plainText,
          )
        )
      }
  }

  companion object {
    @VisibleForTesting const val NO_MATCH_FOUND = "No matches found"
    @VisibleForTesting const val SNIPPET_SKIPPED = "snippet skipped"

    private const val MATCHING_TEXT_NOT_POPULATED = ""
    private const val HIGHLIGHT_LINE_SEPARATOR = " .. "

    /**
     * With terms ["foo", "a+b"] the query text is "foo OR a\+b". It is parsed once against the
     * path field and once against the contents field. Both clauses are SHOULD, so a document
     * matching either field is returned, and matching both raises its score.
     */
    private fun Bm25Indexer.buildSearchQuery(terms: List<String>): Query {
      val booleanQuery = org.apache.lucene.search.BooleanQuery.Builder()
      val query = terms.joinToString(" OR ", transform = QueryParser::escape)
      val filePathQuery = QueryParser("vfile.path", analyzer).parse(query)
      booleanQuery.add(filePathQuery, org.apache.lucene.search.BooleanClause.Occur.SHOULD)
      val contentQuery = QueryParser("vfile.contents", analyzer).parse(query)
      booleanQuery.add(contentQuery, org.apache.lucene.search.BooleanClause.Occur.SHOULD)
      return booleanQuery.build()
    }

    /**
     * Counts generated and resource files among the results under one read action, reports them
     * with the totals, and stores the counts in executionData only when that holder is mutable.
     */
    private suspend fun reportMetrics(
      context: ToolContext,
      results: List<MatchingFile>,
      pathToProcessedResultMap: Map<String, Bm25SearchResult>,
      elapsedMillis: Long,
      numberOfIndexedDocs: Int,
    ) {
      val (numberOfResources, numberOfGeneratedFiles) = readAction {
        var numberOfResources = 0
        var numberOfGeneratedFiles = 0

        results.forEach {
          val processedResult = pathToProcessedResultMap[it.path]
          // Results without an entry in the map, or whose entry has no virtual file, count toward
          // the total but toward neither category.
          if (processedResult == null) {
            return@forEach
          }

          val file = processedResult.virtualFile ?: return@forEach
          // Generated sources are tested first, so a generated file under a /res/ directory is
          // counted only as generated.
          if (GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(file, context.project)) {
            numberOfGeneratedFiles++
          } else if (isResourceFile(file)) {
            numberOfResources++
          }
        }
        numberOfResources to numberOfGeneratedFiles
      }

      reportRagToolMetrics(
        results.size,
        numberOfResources,
        numberOfGeneratedFiles,
        elapsedMillis,
        numberOfIndexedDocs,
      )
      val summary = context.executionData as? MutableToolExecutionDataHolder ?: return
      summary.set(Bm25Constants.KEY_RESOURCES, numberOfResources)
      summary.set(Bm25Constants.KEY_GENERATED, numberOfGeneratedFiles)
      summary.set(Bm25Constants.KEY_TOTAL_INDEXED_DOCS, numberOfIndexedDocs)
    }

    /**
     * This is a plain substring test: "/app/src/main/res/layout/a.xml" matches, while
     * "/app/resourcesX/a" does not, because the slash must follow.
     */
    private fun isResourceFile(file: VirtualFile): Boolean {
      val path = file.path
      return path.contains("/res/") ||
        path.contains("/resources/") ||
        path.contains("/assets/")
    }

    /**
     * Gets the search highlights for the given searchQuery and matching file.
     *
     * @return A string representing highlights, or null for directories, binary files, or when an
     *   error occurs.
     */
    internal suspend fun Bm25Indexer.getMatchingText(
      query: Query,
      virtualFile: VirtualFile,
      logger: Logger?,
    ): String? {
      return try {
        readAction {
          // Directories and binary files give null without opening the index.
          if (virtualFile.isDirectory || virtualFile.fileType.isBinary) {
            return@readAction null
          }
          // An index reader is opened and closed on every call, which makes each snippet's cost
          // include opening a reader.
          openIndexReader().use { indexReader ->
            val queryScorer = QueryScorer(query, indexReader, "vfile.contents")
            // The formatter uses empty tags, so matched words are not marked. NullFragmenter keeps
            // each line as a single fragment, so each matching line adds its whole trimmed text.
            val highlighter = Highlighter(SimpleHTMLFormatter("", ""), queryScorer)
            highlighter.textFragmenter = NullFragmenter()

            val highlightBuilder = StringBuilder(200)
            processFilePartially(virtualFile) { line ->
              if (line.isNotBlank()) {
                val bestFragment =
                  highlighter.getBestFragment(
                    analyzer,
                    "vfile.contents",
                    line,
                  )
                // Only lines with a query match add text, joined by the separator. Scanning stops
                // once 200 characters have gathered, and the final result is cut to 200
                // characters.
                if (bestFragment != null) {
                  if (highlightBuilder.isNotEmpty()) {
                    highlightBuilder.append(HIGHLIGHT_LINE_SEPARATOR)
                  }
                  if (highlightBuilder.length >= 200) {
                    return@processFilePartially false
                  }
                  highlightBuilder.append(bestFragment.trim())
                }
              }
              return@processFilePartially true
            }
            // When no line matched, a fixed message is returned instead of null, so such files
            // still show a non-empty preview.
            if (highlightBuilder.isEmpty()) "(Scanned first 1000 lines; No matches found. Skipping further scan)"
            else highlightBuilder.toString().take(200)
          }
        }
      } catch (e: Exception) {
        // Any failure reported here turns into a null snippet, which run treats like a directory
        // or binary file.
        reportBm25SearchException(e, msg = "Error getting search highlight", logger = logger)
        null
      }
    }

    internal suspend fun List<Bm25SearchResult>.populateMatchingText(
      indexer: Bm25Indexer,
      query: Query,
      logger: Logger?,
    ): List<Bm25SearchResult> {
      // This applies the same snippet step as the workers, but one result at a time, with the same
      // empty-string fallback.
      return this.map { processedSearchResult ->
        val matchingText =
          indexer.getMatchingText(
            query = query,
            virtualFile = processedSearchResult.virtualFile,
            logger = logger,
          )

        processedSearchResult.copy(matchingText = matchingText ?: MATCHING_TEXT_NOT_POPULATED)
      }
    }

    /** Performs a BM25 search over file paths and file contents. */
    internal suspend fun Bm25Indexer.bm25Search(
      query: Query,
      logger: Logger? = null,
    ): List<Bm25SearchResult> {
      return try {
        openIndexReader().use { indexReader ->
          logger?.debug("Searching index version ${indexReader.getVersion()}, " +
            "#docs ${indexReader.numDocs()}")
          val searcher = IndexSearcher(indexReader).also {
            // The searcher uses the indexer's own similarity, so scores follow its BM25 settings
            // instead of Lucene's default.
            it.setSimilarity(similarity)
          }

          // At most 6400 top hits are read. Each hit is resolved to a virtual file under a read
          // action, and hits with no stored file id or no resolvable file are dropped. Snippets
          // are left empty for later filling.
          searcher.search(query, 6400).scoreDocs.mapNotNull {
            readAction {
              val storedFields = searcher.storedFields()
              val virtualFileId = storedFields.getVirtualFileIdForDoc(it.doc)
              if (virtualFileId == null) return@readAction null

              val vf = virtualFileId.findVirtualFileById(logger)
              if (vf == null) {
                return@readAction null
              }

              Bm25SearchResult(
                virtualFile = vf,
                score = it.score,
                matchingText = MATCHING_TEXT_NOT_POPULATED,
              )
            }
          }
        }
      } catch (e: Exception) {
        reportBm25SearchException(e, "Error during BM25 search", logger)
        // A failed search gives an empty list, so run reports "No matches found" instead of
        // failing the call.
        emptyList()
      }
    }

    private fun reportBm25SearchException(e: Exception, msg: String, logger: Logger?) {
      // Control-flow exceptions are neither logged nor reported. Other exceptions are reported
      // with the current indexer's class name and version placed above the message.
      if (e is ControlFlowException) return
      logger?.warn(msg, e)

      // Get the current RAG indexer type and version for better error context
      val ragIndexer = RagIndexer.getInstance()
      val indexerInfo =
        if (ragIndexer != null) {
          "${ragIndexer::class.java.simpleName} ${ragIndexer.version}"
        } else {
          "no indexer info"
        }

      val enhancedMessage = "${indexerInfo}\n${msg}"
      reportRagToolError(enhancedMessage, e)
    }

    /**
     * Processes a file partially by reading only the first [maxLines] lines and/or [maxChars]
     * characters per line. The processing stops if [process] returns false for any line. If the
     * document is cached in memory, its contents is used; otherwise, the file is read from disk.
     */
    private fun processFilePartially(
      virtualFile: VirtualFile,
      maxLines: Int = 1000,
      maxChars: Int = 1000,
      process: (line: String) -> Boolean,
    ) {
      // Read documents from memory if they are loaded in Idea, otherwise, read from file
      val cachedDoc = FileDocumentManager.getInstance().getCachedDocument(virtualFile)
      // An open document's in-memory text is used, which can include edits not yet saved to disk.
      // Each line is trimmed and cut to maxChars before process sees it.
      if (cachedDoc != null) {
        for (i in 0 until minOf(cachedDoc.lineCount, maxLines)) {
          val start = cachedDoc.getLineStartOffset(i)
          val end = cachedDoc.getLineEndOffset(i)
          if (!process(cachedDoc.charsSequence.subSequence(start, end).trim().take(maxChars).toString())) {
            break
          }
        }
      } else {
        // Disk reads use the file's own charset. Returning from use when process gives false stops
        // the lazy sequence and still closes the reader.
        virtualFile.inputStream.bufferedReader(virtualFile.charset).use { reader ->
          reader
            .lineSequence()
            .map { it.trim().take(maxChars) }
            .take(maxLines)
            .forEach { if (!process(it)) return@use }
        }
      }
    }
  }
}
