/*
 * Runs a project-wide text or regex search for an agent tool call and turns the matches into a
 * grouped response. run validates the pattern, calls handle, trims the results to a character
 * budget and maxResultsInResponse, then groups them by content root and file. handle streams
 * find-usages matches through a channel to sixteen worker coroutines, which compute line text and
 * content root under read actions. A single consumer loop then collects the matches until a
 * 30,000-character budget or maxResults is reached, while a monitor job publishes partial payloads
 * to the step.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.find.impl.FindInProjectUtil
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiFile
import com.intellij.usageView.UsageInfo
import com.intellij.usages.FindUsagesProcessPresentation
import com.intellij.usages.UsageViewPresentation
import com.intellij.util.Processor
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * maxResults caps how many matches are collected, while maxResultsInResponse caps how many are
 * shown in the response and payload previews.
 */
open class GrepToolHandler(
  val context: ToolContext,
  val args: GrepToolArgs,
  val maxResults: Int,
  val maxResultsInResponse: Int,
) : ToolHandler {

  private val projectRelativePathCalculator = ProjectRelativePathCalculator(context.project)

  companion object {
    // Checked against the raw pattern, before sanitizing.
    const val MAX_PATTERN_LENGTH = 1000
  }

  /**
   * The outcome is reported only through step.response. A blank pattern returns early as
   * MALFORMATTED_TOOL_CALL, and an overlong one as ERROR_OCCURRED, so no search runs in either
   * case.
   */
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    val payload = GrepPayload(args)
    step.updatePayload(payload)
    val pattern = args.pattern
    if (pattern.isBlank()) {
      step.response =
        Response.error(
          "pattern parameter is required and cannot be blank",
          ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
        )
      return
    }
    if (pattern.length > MAX_PATTERN_LENGTH) {
      step.response =
        Response.error(
          "pattern parameter is too long, the limit is $MAX_PATTERN_LENGTH characters",
          ToolExecutionStatus.ERROR_OCCURRED,
        )
      return
    }
    // Only the sanitized pattern reaches the search. The raw pattern is used solely for
    // validation.
    val sanitizedPattern = sanitize(pattern)
    val results: List<GrepTool.InternalGrepResult> = handle(step, payload, sanitizedPattern)
    val searchResults =
      results.takeElementsNotExceedingCharsLimit { it.text.length }
        .take(maxResultsInResponse)
    val grepToolResults =
      searchResults
        .groupBy { it.contentRootPath }
        .mapValues {
          it.value
            .groupBy { it.file }
            .map { (path, results) ->
              GrepToolResult(
                path,
                results.map { GrepToolResult.ResultInPath(it.text, it.line) },
                formattedFileSize = path.getFormattedFileSize(),
              )
            }
        }

    // When trimming dropped any match, the full untrimmed list is written to session storage as
    // "file (size): line: text" lines, and the result is handed to formatSearchResults. Otherwise
    // null is passed.
    val resultSavedToFile =
      if (results.size > searchResults.size) {
        val searchResultsText =
          results.map { searchResult ->
            "${searchResult.file}${searchResult.file.getFormattedFileSize()?.let { " ($it)"}.orEmpty()}: ${searchResult.line}: ${searchResult.text}"
          }
        context.sessionStorage.writePlainText(step, searchResultsText)
      } else {
        null
      }
    // results.size is the total before trimming, so the response can report more matches than it
    // shows.
    step.response =
      Response.success(
        formatSearchResults(
          context.project,
          grepToolResults,
          maxResultsInResponse,
          results.size,
          resultSavedToFile,
        )
      )
  }

  /**
   * Matches flow from the IDE search into matchFlow, through the workers into resultFlow, and then
   * into the consumer loop below, which owns chunkResults and findResults.
   */
  @Throws(CancellationException::class)
  open suspend fun handle(
    step: MutableToolCallStep,
    payload: GrepPayload,
    pattern: String,
  ): List<GrepTool.InternalGrepResult> {
    val resolvedDirectory = context.project.resolveDirectory(args.directory)
    // Regex mode is used only when the pattern is not literal.
    val findModel =
      FindModelCreator.getFindModel(
        pattern = pattern,
        directory = resolvedDirectory,
        fileFilter = args.fileFilter,
        regex = !pattern.isLiteral(),
      )

    val findResults = ConcurrentLinkedQueue<GrepTool.InternalGrepResult>()
    val chunkResults = ConcurrentLinkedQueue<SearchResult>()

    val aiExcludeService = AiExcludeService.getInstance(context.project)
    val counter = AtomicInteger(0)
    val totalCharacters = AtomicInteger(0)
    val matchFlow = Channel<UsageInfo>(capacity = Channel.UNLIMITED)
    // Returning false tells the IDE search to stop. Returning true skips the usage but continues.
    val usageProcessor = Processor<UsageInfo> { usage ->
      if (context.project.isDisposed || !context.scope.isActive) {
        false
      } else if (totalCharacters.get() > 30_000) {
        // Stop processing if we already found enough characters in matches.
        false
      } else {
        val searchFile = usage.virtualFile ?: return@Processor true
        if (resolvedDirectory.isNotEmpty() && !searchFile.path.contains(resolvedDirectory)) return@Processor true
        if (aiExcludeService.getExclusionStatus(searchFile).isBlocked(context.permissionChecker)) return@Processor true
        // With maxResults = 50, counter values 0 to 49 are forwarded, and the call that reads 50
        // stops the search.
        val nextCounter = counter.andIncrement
        if (nextCounter >= maxResults) {
          return@Processor false
        }
        // The channel is unlimited, so trySend fails only after it has been closed, and that also
        // stops the search.
        return@Processor matchFlow.trySend(usage).isSuccess
      }
    }
    val sender =
      context.scope.launch {
        FindInProjectUtil.findUsages(
          findModel,
          context.project,
          usageProcessor,
          FindUsagesProcessPresentation(UsageViewPresentation()),
        )
      }
    // Closing matchFlow when the search finishes or is cancelled ends the workers' for loops.
    sender.invokeOnCompletion { matchFlow.close() }
    val resultFlow = Channel<Triple<UsageInfo, Pair<Int, String>, String>>(Channel.UNLIMITED)
    // Starts at the worker count, so only the final decrement closes resultFlow.
    val activeWorkers = AtomicInteger(16)
    val workers =
      List(16) {
        context.scope.launch {
          try {
            for (usage in matchFlow) {
              // Reading PSI and the document requires a read action.
              val lineAndText = readAction { usage.lineAndText() }
              val contentRootPath =
                readAction {
                    usage.virtualFile?.let {
                      ProjectFileIndex.getInstance(context.project).getContentRootForFile(it)?.path
                    }
                  }
                  .orEmpty()
              // Workers finish in any order, which is why handle sorts its return value.
              resultFlow.send(Triple(usage, lineAndText, contentRootPath))
            }
          } finally {
            // The last worker to finish closes the result channel.
            if (activeWorkers.decrementAndGet() == 0) {
              resultFlow.close()
            }
          }
        }
      }
    val monitor =
      createMonitorJob(context.scope) {
        val currentResults = chunkResults.toList()
        step.updatePayload(
          GrepPayload(
            args,
            currentResults.takeElementsNotExceedingCharsLimit { it.preview.length }.take(maxResultsInResponse),
            currentResults.size,
          )
        )
      }
    try {
      for ((usage, lineText, contentRootPath) in resultFlow) {
        val searchFile = usage.virtualFile ?: continue
        val (line, text) = lineText
        // The budget is charged before the check, so the match that crosses it is dropped. For
        // example, 29,900 plus 200 gives 30,100, which breaks the loop without adding that match.
        if (totalCharacters.addAndGet(text.length) > 30_000) {
          break
        }
        chunkResults.add(
          SearchResult(
            absoluteFilePath = searchFile.path,
            projectRelativeFilePath = projectRelativePathCalculator.getRelativePath(searchFile),
            line = line,
            preview = text,
          )
        )

        findResults.add(
          GrepTool.InternalGrepResult(
            searchFile.path,
            line,
            text.trim(),
            contentRootPath,
          )
        )

        // Stops consuming once maxResults matches have been kept.
        if (chunkResults.size >= maxResults) {
          break
        }
      }
    } finally {
      // Runs on break, normal end or cancellation, so the search, workers and monitor never
      // outlive the loop.
      sender.cancel()
      workers.forEach { it.cancel() }
      monitor?.cancel()
    }
    val searchResultOutput = chunkResults.toList()
    val searchResults =
      searchResultOutput.takeElementsNotExceedingCharsLimit { it.preview.length }
        .take(maxResultsInResponse)
    // This final payload replaces the monitor's last partial one, carrying the full count.
    step.updatePayload(GrepPayload(args, searchResults, searchResultOutput.size))
    // Sorting by file, line and text gives a stable order despite the concurrent workers.
    return findResults.sortedWith(compareBy({ it.file }, { it.line }, { it.text }))
  }

  /**
   * First uses the start offset of the usage's PSI range. Failing that, it uses the navigation
   * offset, and finally DEFAULT_LINE_AND_TEXT.
   */
  private fun UsageInfo.lineAndText(): Pair<Int, String> {
    this.psiFileRange?.let { range ->
      val segment = range.range
      val psiFile = range.element as? PsiFile
      if (segment != null && psiFile != null) {
        val lineAndText =
          lineWithSource(
            file = psiFile,
            offset = segment.startOffset,
            context = args.context,
            before = args.before,
            after = args.after,
            textLength = 100,
          )
        if (lineAndText != null) return lineAndText
      }
    }
    return try {
      file?.let { psiFile ->
        val documentTextLength = psiFile.viewProvider.document?.textLength ?: return@let null
        // Clamps the offset into the document. For example, -1 becomes 0, and 5000 in a
        // 4000-character document becomes 4000.
        val length = navigationOffset.coerceAtLeast(0).coerceAtMost(documentTextLength)
        lineWithSource(
          file = psiFile,
          offset = length,
          context = args.context,
          before = args.before,
          after = args.after,
          textLength = 100,
        )
      }
    } catch (e: ProcessCanceledException) {
      // Cancellation must propagate. Any other exception falls through to DEFAULT_LINE_AND_TEXT.
      throw e
    } catch (e: Exception) {
      null
    } ?: DEFAULT_LINE_AND_TEXT
  }
}
