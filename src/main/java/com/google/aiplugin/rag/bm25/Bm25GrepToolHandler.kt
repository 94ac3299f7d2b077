/*
 * Merges grep hits with BM25 index hits into one ranked file list for eligible models. handle runs
 * the parent grep first. If the model id names major version 2 or lower, it queries the indexer
 * and passes both sources' file paths to reciprocalRankFusion. It then rebuilds both the returned
 * results and the step payload from that fused order. How much each source contributes is reported
 * as metrics and stored in execution data when that holder is mutable.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.GrepPayload
import com.google.aiplugin.agents.tools.search.GrepTool.InternalGrepResult
import com.google.aiplugin.agents.tools.search.GrepToolArgs
import com.google.aiplugin.agents.tools.search.GrepToolHandler
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.rag.internal.reportBm25GrepToolMetrics
import com.google.studiobot.agentsdk.tools.MutableToolExecutionDataHolder
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.studiobot.datamodel.models.ModelConfig
import com.intellij.openapi.diagnostic.Logger

class Bm25GrepToolHandler(
  private val indexer: Bm25Indexer,
  context: ToolContext,
  args: GrepToolArgs,
  maxResults: Int,
  maxResultsInResponse: Int,
) : GrepToolHandler(context, args, maxResults, maxResultsInResponse) {

  private val projectRelativePathCalculator = ProjectRelativePathCalculator(context.project)
  private val logger =
    Logger.getInstance(Bm25GrepToolHandler::class.java)

  override suspend fun handle(
    step: MutableToolCallStep,
    payload: GrepPayload,
    pattern: String,
  ): List<InternalGrepResult> {
    // The parent grep always runs, so for other models its results come back untouched.
    val grepResults = super.handle(step, payload, pattern)
    // BM25 fusion is only applied for Gemini 2 and earlier models.
    if (!isGemini2OrEarlier(context.modelConfig)) {
      return grepResults
    }
    val searchQuery = buildSearchQuery(indexer, pattern, false)
    val bm25Results =
      searchByBm25(context.project, indexer, logger, searchQuery)
    val grepSearchResults = payload.searchResults
    val populatedBm25Results =
      with(Bm25SearchTool) { bm25Results.populateMatchingText(indexer, searchQuery, logger) }
    // Keying every source by absolute path lets the key sets be fused. With associateBy, a
    // repeated path keeps its last entry.
    val bm25Map = populatedBm25Results.associateBy { it.virtualFile.path }
    val grepMap = grepResults.groupBy { it.file }
    val grepSearchMap = grepSearchResults.associateBy { it.absoluteFilePath }
    // Only the path sets are passed in, not scores. take limits the count of files, not of matched
    // lines.
    val fusedResults = reciprocalRankFusion(listOf(bm25Map.keys, grepMap.keys)).take(maxResults)
    val fusedGrepResults =
      fusedResults.flatMap { path ->
        bm25Map[path]?.let { listOf(InternalGrepResult(path, -1, it.matchingText)) }
          ?: grepMap[path].orEmpty()
      }
    val fusedSearchResults =
      fusedResults.mapNotNull { path ->
        bm25Map[path]?.let {
          SearchResult(
            absoluteFilePath = path,
            projectRelativeFilePath = projectRelativePathCalculator.getRelativePath(it.virtualFile),
            preview = it.matchingText,
          )
        } ?: grepSearchMap[path]
      }
    val updatedPayload = GrepPayload(args, fusedSearchResults)
    step.updatePayload(updatedPayload)

    // A path found by both sources counts toward both totals, so these two counts can add up to
    // more than fusedResults.size.
    val bm25ResultsCount = bm25Map.keys.intersect(fusedResults.toSet()).size
    val grepResultsCount = grepMap.keys.intersect(fusedResults.toSet()).size
    val totalIndexedDocs = indexer.numberOfIndexedDocs
    reportBm25GrepToolMetrics(
      fusedGrepResults.size,
      false,
      bm25ResultsCount,
      grepResultsCount,
      totalIndexedDocs,
    )

    (context.executionData as? MutableToolExecutionDataHolder)?.apply {
      set(Bm25Constants.KEY_BM25, bm25ResultsCount)
      set(Bm25Constants.KEY_GREP, grepResultsCount)
      set(Bm25Constants.KEY_TOTAL_INDEXED_DOCS, totalIndexedDocs)
    }

    return fusedGrepResults
  }

  companion object {

    private fun isGemini2OrEarlier(modelConfig: ModelConfig?): Boolean {
      if (modelConfig == null) return false
      val modelId = modelConfig.id ?: return false
      // find searches anywhere in the id. "gemini-2.5-pro" gives major 2, which is true.
      // "gemini-3-flash" gives 3, which is false. An id with no match is false.
      val versionRegex = "gemini-(\\d+)(?:\\.(\\d+))?".toRegex()
      val match = versionRegex.find(modelId)
      val majorVersion = match?.groupValues?.get(1)?.toIntOrNull() ?: return false
      return majorVersion <= 2
    }
  }
}
