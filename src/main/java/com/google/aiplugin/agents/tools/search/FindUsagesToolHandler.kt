/*
 * Runs a find-usages search for one symbol in an IntelliJ project and reports the matches as a
 * tool response. run resolves the symbol to declarations and usage targets, then searchUsages fans
 * out: a sender coroutine starts per-target searches that push raw PSI elements into a channel,
 * sixteen workers classify and filter each element into an InternalUsage, and the caller collects
 * them until maxResults distinct usages are held. Every PSI read goes through
 * constrainedReadAction with the same smart-mode and committed-documents constraints. The
 * collected usages are sorted by rank, file, line and text, then trimmed by a character limit and
 * maxResultsInResponse for both the step payload and the text response.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.tools.search.FindUsagesTool.InternalUsage
import com.google.aiplugin.agents.tools.search.FindUsagesTool.Usage
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.find.findUsages.FindUsagesManager
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageTargetUtil
import com.intellij.usages.impl.rules.UsageType
import com.intellij.usages.impl.rules.UsageTypeProvider
import com.intellij.usages.impl.rules.UsageTypeProviderEx
import com.intellij.util.Processor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.text.matching.MatchingMode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Handler that encapsulates the logic for executing [FindUsagesTool]. */
internal class FindUsagesToolHandler(
  private val context: ToolContext,
  private val args: FindUsagesArgs,
  private val fileSystem: VirtualFileSystem,
  private val maxResults: Int,
  private val maxResultsInResponse: Int,
) : ToolHandler {

  private val symbol: String = sanitizeSymbol(args.symbol)
  /**
   * An empty list means no usage-type filtering: "call", "all" and any unknown type all map to it,
   * and "call" is filtered separately by isCall in processUsage.
   */
  private val usageTypes: List<UsageType> = args.type.toUsageTypes()
  /**
   * Both constraints are reused by every read action, so each PSI read waits until indexing is
   * finished and pending document changes are committed.
   */
  private val inSmartMode = ReadConstraint.inSmartMode(context.project)
  private val withDocumentsCommitted = ReadConstraint.withDocumentsCommitted(context.project)
  private val projectRelativePathCalculator = ProjectRelativePathCalculator(context.project)

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    try {
      step.updatePayload(FindUsagesPayload(args))

      // Any SymbolResolutionException raised while resolving or searching ends up in the catch
      // below as an error response.
      val (declarations, targets) = findDeclarationsAndTargets()
      if (declarations.isEmpty()) {
        step.setResponse(
          Response.error(
            "symbol ${args.symbol} not found",
            ToolExecutionStatus.ERROR_OCCURRED,
          )
        )
        return
      }

      // Only the collector loop adds, but the monitor job reads the set from another coroutine,
      // hence the concurrent set; usages that compare equal are kept once.
      val usagesAccumulator: MutableSet<InternalUsage> = ConcurrentHashMap.newKeySet()
      searchUsages(step, declarations, targets, usagesAccumulator)

      val sortedList = usagesAccumulator.toList().sortedWith(comparator)

      updatePayload(step, sortedList)
      val formatted = prepareResponse(sortedList, step)
      step.setResponse(Response.success(formatted))
    } catch (e: SymbolResolutionException) {
      step.setResponse(Response.error(e.reason, ToolExecutionStatus.ERROR_OCCURRED))
    }
  }

  /**
   * Two separate read actions: declarations are resolved first, then expanded into usage targets,
   * which getUsageType later hands to UsageTypeProviderEx providers.
   */
  private suspend fun findDeclarationsAndTargets(): Pair<List<SymbolSearchResult>, Array<UsageTarget>> {
    val declarations =
      constrainedReadAction(inSmartMode, withDocumentsCommitted) {
        findTargetDeclarations()
      }
    val targets =
      constrainedReadAction(inSmartMode, withDocumentsCommitted) {
        declarations
          .flatMap { UsageTargetUtil.findUsageTargets(it.element).asList() }
          .toTypedArray()
      }
    return declarations to targets
  }

  private suspend fun searchUsages(
    step: MutableToolCallStep,
    declarations: List<SymbolSearchResult>,
    targets: Array<UsageTarget>,
    usagesAccumulator: MutableSet<InternalUsage>,
  ) {
    // Unbounded capacity means trySend in the search processors fails only once the channel is
    // closed, which the processors treat as a signal to stop.
    val elementChannel = Channel<PsiElement>(Channel.UNLIMITED)
    val usageChannel = Channel<InternalUsage>(Channel.UNLIMITED)
    // Caps the number of searchPerTarget calls running at once at 16.
    val senderSemaphore = Semaphore(16)
    // Per-target searches are launched as children of this job, so it completes only after every
    // search finishes; its completion then closes elementChannel, which ends the workers' loops.
    val sender =
      context.scope.launch {
        for (declaration in declarations) {
          searchPerDeclaration(this, declaration, elementChannel, senderSemaphore)
        }
      }
    sender.invokeOnCompletion { elementChannel.close() }
    // Starts at the worker count; usageChannel closes only when the last worker exits, which ends
    // the collector loop below.
    val activeWorkers = AtomicInteger(16)
    val workers =
      List(16) {
        context.scope.launch {
          try {
            for (element in elementChannel) {
              val usage =
                constrainedReadAction(inSmartMode, withDocumentsCommitted) {
                  processUsage(element, targets)
                }
              if (usage != null) usageChannel.send(usage)
            }
          } finally {
            // The last worker to finish closes the usage channel
            if (activeWorkers.decrementAndGet() == 0) usageChannel.close()
          }
        }
      }
    val monitor =
      createMonitorJob(context.scope) {
        updatePayload(step, usagesAccumulator.sortedWith(comparator))
      }
    try {
      for (usage in usageChannel) {
        // add returns false for a duplicate, so only a new distinct usage can trigger the stop;
        // with maxResults = 100 the loop breaks on the 100th distinct usage.
        if (usagesAccumulator.add(usage) && usagesAccumulator.size >= maxResults) {
          break
        }
      }
    } finally {
      // Runs on the early break as well as on failure; cancelling the sender cancels its child
      // searches, whose processors then see an inactive scope and return false.
      sender.cancel()
      workers.forEach { it.cancel() }
      monitor?.cancel()
    }
  }

  private suspend fun searchPerDeclaration(
    scope: CoroutineScope,
    symbolSearchResult: SymbolSearchResult,
    elementChannel: Channel<PsiElement>,
    semaphore: Semaphore,
  ) {
    val declaration = symbolSearchResult.element
    val searchTargets =
      constrainedReadAction(inSmartMode, withDocumentsCommitted) {
        SearchTargetResolver.resolveSearchTargets(declaration) ?: emptyList()
      }
    // distinct keeps the declaration from being searched twice when the resolver also returns it.
    val allTargets = (listOf(declaration) + searchTargets).distinct()
    for (searchTarget in allTargets) {
      scope.launch {
        semaphore.withPermit {
          searchPerTarget(scope, searchTarget, symbolSearchResult.searchStrategy, elementChannel)
        }
      }
    }
  }

  private suspend fun searchPerTarget(
    scope: CoroutineScope,
    searchTarget: PsiElement,
    strategy: QualifiedNameSearchStrategy.SearchStrategy?,
    elementChannel: Channel<PsiElement>,
  ) {
    val findUsagesManager = FindUsagesManager(context.project)
    // A FindUsagesHandler is only looked up when a search strategy exists; otherwise, or when no
    // handler is found, a plain ReferencesSearch is used.
    val handler = if (strategy != null) findUsagesManager.getFindUsagesHandler(searchTarget, false) else null
    // If no handler exists
    if (handler == null) {
      ReferencesSearch.search(searchTarget).forEach(
        Processor { ref ->
          if (context.project.isDisposed || !scope.isActive) false
          else elementChannel.trySend(ref.element).isSuccess
        }
      )
      return
    }

    val findUsagesOptions = handler.getFindUsagesOptions(null)
    val processor = Processor<UsageInfo> { usage ->
      if (context.project.isDisposed || !scope.isActive) {
        false
      } else {
        // Usages without a PSI element are skipped while the search continues; a closed channel
        // returns false and stops it.
        usage.element?.let { elementChannel.trySend(it).isSuccess } ?: true
      }
    }

    // Primary and secondary elements are processed in separate read actions, so the read lock is
    // released between the two passes.
    constrainedReadAction(inSmartMode, withDocumentsCommitted) {
      handler.primaryElements.forEach { handler.processElementUsages(it, processor, findUsagesOptions) }
    }
    constrainedReadAction(inSmartMode, withDocumentsCommitted) {
      handler.secondaryElements.forEach { handler.processElementUsages(it, processor, findUsagesOptions) }
    }
  }

  private fun updatePayload(
    step: MutableToolCallStep,
    sortedList: List<InternalUsage>,
  ) {
    // Uses the same trimming as prepareResponse so the payload shows the same subset; the
    // project-relative path falls back to the absolute path when the file cannot be found.
    val searchResults =
      sortedList
        .takeElementsNotExceedingCharsLimit { it.text.length }
        .take(maxResultsInResponse)
        .map { u ->
          SearchResult(
            absoluteFilePath = u.file,
            projectRelativeFilePath = fileSystem.findFileByPath(u.file)?.let { projectRelativePathCalculator.getRelativePath(it) } ?: u.file,
            line = u.line,
            preview = u.text,
          )
        }
    step.updatePayload(
      FindUsagesPayload(args = args, results = searchResults, totalResultsFound = sortedList.size)
    )
  }

  private fun prepareResponse(sortedList: List<InternalUsage>, step: MutableToolCallStep): String {
    val results =
      sortedList.takeElementsNotExceedingCharsLimit { it.text.length }.take(maxResultsInResponse)
    // Written only when trimming dropped results; the file lists every collected usage as "type:
    // file (size): line: text", with the size part only when formattedFileSize is non-null.
    val resultsFile =
      if (sortedList.size > results.size) {
        context.sessionStorage.writePlainText(step, sortedList.map { "${it.type}: ${it.file}${it.file.formattedFileSize?.let { " ($it)" } ?: ""}: ${it.line}: ${it.text}" })
      } else null

    // Each type group carries its lowest rank as its sort key, and its usages are grouped by
    // content root and then by file.
    val resultsByType =
      results.groupBy { it.type }.map { (type, usages) ->
        Triple(
          type,
          usages.minOf { it.rank },
          usages
            .groupBy { it.contentRootPath }
            .mapValues { (_, usagesByFile) -> // content root -> usages
              usagesByFile.groupBy { it.file }.map { (file, fileUsages) ->
                Usage(file, fileUsages.map { Usage.UsageInFile(it.text, it.line) }, file.formattedFileSize)
              }
            },
        )
      }

    val out =
      buildString {
        if (sortedList.size > results.size) {
          append("There are ${sortedList.size} results. ")
          if (resultsFile != null) {
            append("You can obtain the full list by reading this file:\n$resultsFile\n")
          }
          append("Here are the first ${results.size} results:\n\n")
        }
        // Ordering by lowest rank puts, for example, writes (rank 1) before reads (4) and imports
        // (100).
        resultsByType.sortedBy { it.second }.forEach { (type, _, usagesByRoot) ->
          append("### $type\n\n")
          append(formatResultsBySemanticRoot(context.project, usagesByRoot))
          append("\n\n")
        }
      }
    return out.trim()
  }

  @RequiresReadLock
  private fun findTargetDeclarations(): List<SymbolSearchResult> {
    return DeclarationResolver.resolve(
      context.project,
      symbol,
      args.contextSnippet,
      args.contextFile,
      fileSystem,
      context.permissionChecker,
      maxResults = maxResults,
      flexible = true,
    )
  }

  @RequiresReadLock
  private fun processUsage(element: PsiElement, targets: Array<UsageTarget>): InternalUsage? {
    val type = getUsageType(element, targets)
    // usageTypes is empty for "call", so call filtering happens here instead.
    if (args.type == "call" && !isCall(type)) return null
    if (usageTypes.isNotEmpty() && !usageTypes.contains(type)) return null

    // Elements with no backing virtual file cannot be located or permission-checked and are
    // dropped.
    val virtualFile = element.containingFile?.viewProvider?.virtualFile ?: return null
    if (
      AiExcludeService.getInstance(context.project)
        .getExclusionStatus(virtualFile)
        .isBlocked(context.permissionChecker)
    )
      return null
    if (args.include.isNotEmpty() && !matchesPattern(context.project, virtualFile, args.include))
      return null
    if (args.exclude.isNotEmpty() && matchesPattern(context.project, virtualFile, args.exclude))
      return null

    val (line, text) =
      element.lineWithSource(
        context = args.context,
        before = args.before,
        after = args.after,
        maxLineLength = 100,
      ) ?: DEFAULT_LINE_AND_TEXT
    if (args.filter.isNotEmpty()) {
      // The filter is wrapped in wildcards so it matches anywhere in the snippet, ignoring case.
      val matcher = NameUtil.buildMatcher("*${sanitize(args.filter)}*", MatchingMode.IGNORE_CASE)
      if (!matcher.matches(text)) return null
    }

    val filePath = virtualFile.path
    // Paths containing ".jar!" point inside a jar archive. The when checks this first, so a
    // compiled element inside a jar gets +2000, not +4000; a READ there ranks 4 + 2000 = 2004.
    val isInDependency = filePath.contains(".jar!")
    val isCompiled = element is PsiCompiledElement
    val rank =
      getRank(type) +
        when {
          isInDependency -> 2000
          isCompiled -> 4000
          else -> 0
        }
    val contentRootPath = SemanticRoot.getContentRootWithLabel(context.project, virtualFile)
    return InternalUsage(
      type = type.toString(),
      file = filePath,
      line = line,
      text = text.trim(),
      rank = rank,
      contentRootPath = contentRootPath,
    )
  }

  @RequiresReadLock
  private fun getUsageType(element: PsiElement, targets: Array<UsageTarget>): UsageType {
    // Comments are checked first; passing false lets the element itself count when it is a
    // comment.
    if (PsiTreeUtil.getParentOfType(element, PsiComment::class.java, false) != null)
      return UsageType.COMMENT_USAGE

    // The first provider that returns a non-null type wins, so the order of the extension list
    // matters.
    for (provider in UsageTypeProvider.EP_NAME.extensionList) {
      val type =
        if (provider is UsageTypeProviderEx) provider.getUsageType(element, targets)
        else provider.getUsageType(element)
      if (type != null) return type
    }
    return UsageType.UNCLASSIFIED
  }

  private fun String.toUsageTypes(): List<UsageType> =
    when (this) {
      "call" -> listOf()
      "declaration" ->
        listOf(
          UsageType.CLASS_FIELD_DECLARATION,
          UsageType.CLASS_LOCAL_VAR_DECLARATION,
          UsageType.CLASS_METHOD_PARAMETER_DECLARATION,
        )
      "read" -> listOf(UsageType.READ)
      "write" -> listOf(UsageType.WRITE)
      "new" ->
        listOf(
          UsageType.CLASS_NEW_OPERATOR,
          UsageType.CLASS_NEW_ARRAY,
          UsageType.CLASS_ANONYMOUS_NEW_OPERATOR,
        )
      "all" -> emptyList()
      else -> emptyList()
    }

  /**
   * Matches on the type's display text, so provider-specific types whose names mention calls,
   * recursion or delegation count as calls.
   */
  private fun isCall(usageType: UsageType) =
    usageType == UsageType.UNCLASSIFIED ||
      usageType.toString().contains("call", ignoreCase = true) ||
      usageType.toString().contains("recursion", ignoreCase = true) ||
      usageType.toString().contains("delegate", ignoreCase = true) ||
      usageType == UsageType.CLASS_STATIC_MEMBER_ACCESS

  /**
   * Lower ranks sort first: writes (1), constructor calls (2) and declarations (3) come before
   * reads (4), calls (5), imports (100) and unclassified usages (1000).
   */
  private fun getRank(usageType: UsageType) =
    when (usageType) {
      UsageType.CLASS_IMPORT -> 100
      UsageType.COMMENT_USAGE -> 200
      UsageType.LITERAL_USAGE -> 150
      UsageType.CLASS_FIELD_DECLARATION,
      UsageType.CLASS_LOCAL_VAR_DECLARATION,
      UsageType.CLASS_METHOD_PARAMETER_DECLARATION -> 3
      UsageType.CLASS_NEW_OPERATOR,
      UsageType.CLASS_NEW_ARRAY,
      UsageType.CLASS_ANONYMOUS_NEW_OPERATOR -> 2
      UsageType.CLASS_STATIC_MEMBER_ACCESS,
      UsageType.RECURSION,
      UsageType.DELEGATE_TO_SUPER,
      UsageType.DELEGATE_TO_ANOTHER_INSTANCE -> 5
      UsageType.WRITE -> 1
      UsageType.READ -> 4
      UsageType.ANNOTATION -> 20
      UsageType.CLASS_INSTANCE_OF,
      UsageType.CLASS_CAST_TO,
      UsageType.PATTERN -> 10
      UsageType.UNCLASSIFIED -> 1000
      else -> if (isCall(usageType)) 5 else 50
    }

  /**
   * Rank decides first; file path, line and text break ties, so equal-ranked usages still come out
   * in a stable order.
   */
  private val comparator =
    compareBy(
      InternalUsage::rank,
      InternalUsage::file,
      InternalUsage::line,
      InternalUsage::text,
    )
}
