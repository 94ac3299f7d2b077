/*
 * Answers a find-declaration tool call by resolving a symbol to declaration elements, turning each
 * into a result in parallel, then sorting and reporting the results. findDeclarations resolves the
 * symbol inside a smart-mode, documents-committed read action and returns smart pointers.
 * processDeclarations sends those pointers through a channel to up to 16 worker coroutines, whose
 * results are collected into a shared ConcurrentLinkedQueue while a monitor job republishes sorted
 * snapshots as the step payload. run then sorts the final queue, updates the payload and builds
 * the response text; a SymbolResolutionException becomes an error response instead.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.aiplugin.agents.findVirtualFile
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.comparisons.compareBy

/**
 * maxResults caps both the resolver and the collection loop; maxResultsInResponse caps how many
 * results reach the payload and the response.
 */
class FindDeclarationToolHandler(
  private val context: ToolContext,
  private val args: FindDeclarationArgs,
  private val fileSystem: VirtualFileSystem,
  private val maxResults: Int,
  private val maxResultsInResponse: Int,
) : ToolHandler {
  /**
   * Sanitized once at construction and used for resolution; updatePayload reads the raw
   * args.symbol instead when choosing preview lines.
   */
  private val symbol = sanitizeSymbol(args.symbol)

  /**
   * Both constraints are passed to every constrainedReadAction here, so reads wait until the
   * project is out of dumb mode and documents are committed.
   */
  private val inSmartMode = ReadConstraint.inSmartMode(context.project)
  private val withDocumentsCommitted = ReadConstraint.withDocumentsCommitted(context.project)
  /**
   * Sorting by path, then line, then type makes the output independent of the order in which
   * workers finish; a null line sorts before any number because compareValues orders null first.
   */
  private val comparator =
    compareBy<FindDeclarationTool.InternalResult>(
      { it.path },
      { it.line },
      { it.type },
    )

  private val projectRelativePathCalculator = ProjectRelativePathCalculator(context.project)

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // Publishes the request arguments before the search so the step shows them while results are
    // pending.
    step.updatePayload(FindDeclarationPayload(args))

    try {
      val declarations = findDeclarations()
      // An empty search is reported as a success with a message, not as an error; this also means
      // processDeclarations always gets at least one declaration.
      if (declarations.isEmpty()) {
        step.setResponse(Response.success("No matches found"))
        return
      }

      val resultsAccumulator = ConcurrentLinkedQueue<FindDeclarationTool.InternalResult>()
      processDeclarations(step, declarations, resultsAccumulator)

      val sortedList: List<FindDeclarationTool.InternalResult> =
        resultsAccumulator.toList().sortedWith(comparator)
      updatePayload(step, sortedList)

      val formatted = prepareResponse(step, sortedList)
      step.setResponse(Response.success(formatted))
    } catch (e: SymbolResolutionException) {
      step.setResponse(
        Response.error(
          e.reason,
          if (e.isAiExclude) {
            ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
          } else {
            ToolExecutionStatus.ERROR_OCCURRED
          },
        )
      )
    }
  }

  /**
   * Resolves the declarations matching the symbol and returns smart pointers to the distinct
   * declaration elements.
   */
  private suspend fun findDeclarations(): List<SmartPsiElementPointer<PsiElement>> {
    // Smart pointers are created inside the same read action as the resolution, so workers can
    // re-fetch the elements later in their own read actions even if the PSI changes in between.
    return constrainedReadAction(inSmartMode, withDocumentsCommitted) {
      val project = context.project
      val rawDeclarations =
        DeclarationResolver.resolve(
          project = project,
          symbol = symbol,
          contextSnippet = args.contextSnippet,
          contextFilePath = args.contextFile,
          fileSystem = fileSystem,
          permissions = context.permissionChecker,
          include = args.include,
          exclude = args.exclude,
          maxResults = maxResults,
        )

      val sp = SmartPointerManager.getInstance(project)
      // Each search result may expand to several declarations; distinct drops repeats, so two
      // results resolving to the same element yield a single pointer.
      rawDeclarations
        .flatMap { symbolSearchResult ->
          val element = symbolSearchResult.element
          // Fall back to the element itself when nothing else is resolved
          SearchTargetResolver.resolveDeclarations(element) ?: listOf(element)
        }
        .distinct()
        .map { sp.createSmartPsiElementPointer(it) }
    }
  }

  /** Processes declarations in parallel using a worker pool. */
  private suspend fun processDeclarations(
    step: MutableToolCallStep,
    declarations: List<SmartPsiElementPointer<PsiElement>>,
    resultsAccumulator: ConcurrentLinkedQueue<FindDeclarationTool.InternalResult>,
  ) {
    val project = context.project
    val aiExcludeService = AiExcludeService.Companion.getInstance(project)
    val elementChannel =
      kotlinx.coroutines.channels.Channel<SmartPsiElementPointer<PsiElement>>(
        kotlinx.coroutines.channels.Channel.UNLIMITED,
      )
    val resultChannel =
      kotlinx.coroutines.channels.Channel<FindDeclarationTool.InternalResult>(
        kotlinx.coroutines.channels.Channel.UNLIMITED,
      )

    val sender =
      context.scope.launch {
        for (decl in declarations) {
          // yield lets the sender be cancelled between sends once the collector has enough
          // results.
          yield()
          elementChannel.send(decl)
        }
      }
    // Closing the channel whether the sender finishes or is cancelled ends every worker's for
    // loop.
    sender.invokeOnCompletion { elementChannel.close() }

    // For example, 5 declarations start 5 workers and 40 start 16; run guarantees a non-empty
    // list, so at least one worker exists to close resultChannel.
    val numWorkers = 16.coerceAtMost(declarations.size)
    val activeWorkers = java.util.concurrent.atomic.AtomicInteger(numWorkers)
    val workers =
      List(numWorkers) {
        context.scope.launch {
          for (elementPointer in elementChannel) {
            yield()
            val result: FindDeclarationTool.InternalResult? = liftReadAction {
              // A pointer whose element is gone, an invalid element, a missing path, a path
              // without a document and an AI-excluded path all yield null, so that declaration is
              // silently dropped.
              val element = elementPointer.element ?: return@liftReadAction null
              val isValid = element.isValid
              val path = getDeclarationPath(element)
              if (!isValid || path == null) {
                return@liftReadAction null
              }

              if (project.service<DocumentService>().getDocument(path) == null) {
                return@liftReadAction null
              }

              if (isBlocked(aiExcludeService, path, context.permissionChecker)) {
                return@liftReadAction null
              }

              resolveStep(
                element,
                path,
                context,
                aiExcludeService,
                maxResults,
                args.maxResultSizeInBytes,
              )
            }
            result?.let { resultChannel.send(it) }
          }
          // Only the last worker to leave the loop closes resultChannel, which is what ends the
          // collection loop below.
          if (activeWorkers.decrementAndGet() == 0) {
            resultChannel.close()
          }
        }
      }

    val monitorJob =
      createMonitorJob(context.scope) {
        // Snapshots the queue while workers may still be adding to it, so each payload update sees
        // a consistent list.
        val currentSnapshot = resultsAccumulator.toList()
        val sortedList = currentSnapshot.sortedWith(comparator)
        updatePayload(step, sortedList)
      }

    try {
      for (result in resultChannel) {
        resultsAccumulator.add(result)
        // With maxResults 50, the loop stops at the 50th result; results still in the channel or
        // being computed are discarded when the jobs are cancelled.
        if (resultsAccumulator.size >= maxResults) {
          break
        }
      }
    } finally {
      // Runs whether the loop ended by channel close, by reaching maxResults or by an exception,
      // so no sender, worker or monitor job outlives this call.
      sender.cancel()
      workers.forEach { it.cancel() }
      monitorJob?.cancel()
    }
  }

  private suspend fun updatePayload(
    step: MutableToolCallStep,
    sortedList: List<FindDeclarationTool.InternalResult>,
  ) {
    val project = context.project

    // Truncate the result so that it does not exceed the maximum payload limit.
    val limitedResults = sortedList.takeElementsNotExceedingCharsLimit { it.text.length }

    val aiExcludeService = AiExcludeService.getInstance(project)

    // Take into account which files are blocked by AI exclude.

    val searchResults =
      constrainedReadAction(inSmartMode, withDocumentsCommitted) {
        limitedResults
          .take(maxResultsInResponse)
          .mapNotNull { internalResult: FindDeclarationTool.InternalResult ->
            val file = internalResult.path.findVirtualFile() ?: return@mapNotNull null

            if (aiExcludeService.getExclusionStatus(file).isBlocked(context.permissionChecker)) {
              return@mapNotNull null
            }

            val projectRelativeFilePath = projectRelativePathCalculator.getRelativePath(file)
            // Only the last dotted segment is searched for, e.g. "com.a.Foo.bar" gives "bar".
            val symbolName = args.symbol.substringAfterLast('.')
            val sourceLine = findLineWithSymbol(internalResult.text, symbolName)

            SearchResult(
              absoluteFilePath = internalResult.path,
              projectRelativeFilePath = projectRelativeFilePath,
              line = internalResult.line ?: -1,
              preview = sourceLine,
            )
          }
      }
    step.updatePayload(
      FindDeclarationPayload(
        args = args,
        results = searchResults,
        totalResults = sortedList.size, // Save total results
      )
    )
  }

  private fun prepareResponse(
    step: MutableToolCallStep,
    sortedList: List<FindDeclarationTool.InternalResult>,
  ): String {
    val project = context.project

    // Truncate the result so that it does not exceed the maximum payload limit.
    val limitedByChars =
      sortedList.takeElementsNotExceedingCharsLimit { it.text.length }.take(maxResultsInResponse)

    // Results are grouped by content root and then by file, e.g. two hits in A.kt and one in B.kt
    // under the same root give one root entry holding two file entries.
    val results =
      limitedByChars
        .groupBy { it.contentRootPath }
        .mapValues { (_, itemsUnderRoot) ->
          itemsUnderRoot.groupBy { it.path }.map { (path, items) ->
            FindDeclarationToolResult(
              path,
              items.map {
                FindDeclarationToolResult.ResultInPath(it.line, it.fullyQualifiedName, it.text, it.type)
              },
              getFormattedFileSize(path),
            )
          }
        }

    val resultsFile =
      if (sortedList.size > limitedByChars.size) {
        val storage = context.sessionStorage
        writePlainText(storage, step, sortedList.map(::formatForStorage))
      } else null

    return formatSearchResults(
      project,
      results,
      maxResultsInResponse,
      sortedList.size, // Pass total count
      resultsFile,
    )
  }

  private fun formatForStorage(result: FindDeclarationTool.InternalResult): String {
    // The type part is omitted when type is null, while a null line is printed as "null" by the
    // string template.
    val typeString = if (result.type != null) " (${result.type})" else ""
    val formattedFileSize = getFormattedFileSize(result.path)?.let { " ($it)" } ?: ""
    return "${result.fullyQualifiedName}${typeString}: ${result.path}${formattedFileSize}: ${result.line}: ${result.text}"
  }

  /**
   * Finds the first line that contains the symbol name. If no line contains the symbol name,
   * returns the first line.
   */
  private fun findLineWithSymbol(text: String, symbolName: String): String {
    // Matching is by plain substring, so "baz" also matches inside "bazaar" if that occurs first;
    // for "fun a()\nval baz = 1", index 12 gives lineStart 8 and lineEnd 19, returning "val baz =
    // 1".
    val index = text.indexOf(symbolName)
    if (index == -1) {
      return text.substringBefore('\n').trim()
    }
    val lineStart = text.lastIndexOf('\n', index).takeIf { it != -1 }?.plus(1) ?: 0
    val lineEnd = text.indexOf('\n', index).takeIf { it != -1 } ?: text.length
    return text.substring(lineStart, lineEnd).trim()
  }

  /** Truncate the text after 30 lines since the beginning. */
  private fun truncateText(text: String): String {
    // Advances past up to 30 newlines; text with fewer newlines is returned unchanged, and text
    // whose 30th newline is its last character is returned unchanged too.
    var offset = 0
    for (i in 0 until 30) {
      val end = text.indexOf('\n', offset)
      if (end == -1) return text
      offset = end + 1
    }
    return if (offset < text.length) text.substring(0, offset) + "...truncated..." else text
  }

  /** Generates a [FindDeclarationToolResult] for the given element. */
  private fun PsiElement.toResult(
    context: ToolContext,
    aiExcludeService: AiExcludeService? = null,
  ): FindDeclarationToolResult {
    // The navigation element supplies file, line and text, while the qualified name below is still
    // taken from the original element.
    val declaration = navigationElement ?: this
    val declarationFile = declaration.containingFile?.viewProvider?.virtualFile

    // No file gives "<unknown>" text, a blocked file gives "<blocked_by_aiexclude>", and in both
    // cases the line is null; aiExcludeService defaults to null, which skips the exclusion check.
    val (line, text) =
      if (declarationFile == null) {
        null to "<unknown>"
      } else {
        val exclusionStatus = aiExcludeService?.getExclusionStatus(declarationFile)
        val blockedByAiExclude =
          exclusionStatus?.isBlocked(
            context.permissionChecker
          ) ?: false

        if (blockedByAiExclude) {
          null to "<blocked_by_aiexclude>"
        } else {
          lineNumber(declaration) to (declaration.text?.let { truncateText(it) } ?: "<unknown>")
        }
      }

    val fqName = QualifiedNameProviderUtil.getQualifiedName(this) ?: "<unknown>"
    val type = guessType(declaration)
    val path = declarationFile?.path ?: "<unknown>"

    return FindDeclarationToolResult(
      path,
      listOf(FindDeclarationToolResult.ResultInPath(line, fqName, text, type)),
    )
  }
}
