package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.SemanticRoot
import com.google.aiplugin.agents.tools.search.formatSearchResults
import com.google.aiplugin.agents.tools.search.getFormattedFileSize
import com.google.aiplugin.agents.tools.search.takeElementsNotExceedingCharsLimit
import com.google.aiplugin.agents.tools.search.writeJsonl
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.psi.search.PsiTodoSearchHelper
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class CheckTodosAndFixmesHandler(
  val context: ToolContext,
  val args: CheckTodosAndFixmesArgs,
  val maxResults: Int,
  val maxResultsInResponse: Int,
) : ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    val payload = CheckTodosAndFixmesPayload(args)
    // Sets the payload before the search starts, so the step holds the arguments even if
    // cancellation interrupts handle; handle later replaces it with a copy that includes the
    // results.
    step.updatePayload(payload)

    val allRecords = handle(step, payload)

    // Limit records by character count, then by max results.
    val recordsToDisplay = allRecords.takeElementsNotExceedingCharsLimit { it.text.length }
        .take(maxResultsInResponse)

    // Builds a two-level grouping of content root, then file, then lines. For example, two items
    // in one file and one item in another file under the same root give one map entry holding two
    // CheckTodosAndFixmesResult values.
    val resultsMap = recordsToDisplay
        .groupBy { it.contentRootPath }
        .mapValues { (_, results) ->
          results
            .groupBy { it.file }
            .map { (file, rs) ->
              CheckTodosAndFixmesResult(
                path = file,
                results = rs.map { CheckTodosAndFixmesResult.ResultInPath(it.text, it.line) },
                sizeFormatted = file.getFormattedFileSize(),
              )
            }
        }

    // Write full results to JSONL only if they were truncated
    val jsonlPath =
      if (allRecords.size > recordsToDisplay.size) {
        // The JSONL file receives allRecords rather than the trimmed list, so it holds every
        // record that handle kept.
        writeJsonl(
          sessionStorage = context.sessionStorage,
          step = step,
          list = allRecords,
          serializer = CheckTodosAndFixmesTool.InternalResult.serializer(),
        )
      } else null

    step.response =
      Response.success(
        formatSearchResults(
          context.project,
          resultsMap,
          maxResultsInResponse,
          allRecords.size,
          jsonlPath,
        )
      )
  }

  private suspend fun handle(
    step: MutableToolCallStep,
    payload: CheckTodosAndFixmesPayload,
  ): List<CheckTodosAndFixmesTool.InternalResult> {

    // This is null when the directory argument is empty or cannot be resolved. A non-empty
    // argument that fails to resolve lets no file pass the filter below, so the result is empty.
    val directoryVf: VirtualFile? = context.project.resolveDirectoryVf(args.directory)
    val finalResults = mutableListOf<CheckTodosAndFixmesTool.InternalResult>()
    val searchResultsForPayload = mutableListOf<SearchResult>()

    val excludeService = AiExcludeService.getInstance(context.project)
    val totalResultsCounter = AtomicInteger(0)
    val totalResultsSize = AtomicInteger(0)
    val todoSearchHelper = PsiTodoSearchHelper.getInstance(context.project)

    // --- Phase 1: Collect files to search ---
    val filesToSearch = readAction {
      val files = mutableListOf<VirtualFile>()
      todoSearchHelper.processFilesWithTodoItems { file ->
        ProgressManager.checkCanceled()
        // Returning true skips PSI files that have no virtual file but keeps the iteration going,
        // because a false return would stop processing.
        val vFile = file.virtualFile ?: return@processFilesWithTodoItems true

        if (
          args.directory.isEmpty() ||
            (directoryVf != null && VfsUtilCore.isAncestor(directoryVf, vFile, false))
        ) {
          if (
            !excludeService
              .getExclusionStatus(vFile)
              .isBlocked(context.permissionChecker)
          ) {
            files.add(vFile)
          }
        }
        true
      }
      files
    }

    // --- Phase 2: Find TODO/FIXME items in each file ---
    val allRawResults = mutableListOf<RawResult>()

    for (vFile in filesToSearch) {
      ProgressManager.checkCanceled()

      val fileResults = readAction {
        val psiFile = PsiManager.getInstance(context.project).findFile(vFile) ?: return@readAction emptyList()
        // Sorting by start offset keeps each file's items in line order before they are mapped.
        val todoItemsForFile = todoSearchHelper.findTodoItems(psiFile)
          .sortedBy { it.textRange.startOffset }

        if (todoItemsForFile.isEmpty()) return@readAction emptyList()

        val document = psiFile.viewProvider.document ?: return@readAction emptyList()

        todoItemsForFile.map { todoItem ->
          val lineIndex = document.getLineNumber(todoItem.textRange.startOffset)
          val lineNumber = lineIndex + 1

          val lineStartOffset = document.getLineStartOffset(lineIndex)
          val lineEndOffset = document.getLineEndOffset(lineIndex)
          val lineText = document.charsSequence
            .subSequence(lineStartOffset, lineEndOffset)
            .toString().trim()
          val contentRootLabel = SemanticRoot.getContentRootWithLabel(context.project, vFile)

          RawResult(
            absolutePath = vFile.path,
            projectRelativePath = vFile.projectRelativePath(context.project),
            line = lineNumber,
            text = lineText,
            repoPath = contentRootLabel,
          )
        }
      }

      allRawResults.addAll(fileResults)

      // The check runs only after a whole file has been added, so allRawResults can exceed
      // maxResults by the rest of the last file. Phase 3 applies the exact cap.
      if (allRawResults.size >= maxResults) break
    }

    // --- Phase 3: Build results (no I/O or PSI needed, just string processing) ---
    for (raw in allRawResults) {
      if (totalResultsCounter.get() >= maxResults) break

      totalResultsCounter.incrementAndGet()

      // The counter has already been incremented, and the item that pushes the total over the
      // limit is dropped and ends the loop. For example, 29990 accumulated characters plus a
      // 20-character line gives 30010, so the loop stops.
      if (totalResultsSize.addAndGet(raw.text.length) > 30000) break

      finalResults.add(
        CheckTodosAndFixmesTool.InternalResult(
          file = raw.absolutePath,
          line = raw.line,
          text = raw.text,
          contentRootPath = raw.repoPath,
        )
      )
      // The payload list keeps discovery order, while the returned list is re-sorted below.
      searchResultsForPayload.add(
        SearchResult(
          absoluteFilePath = raw.absolutePath,
          projectRelativeFilePath = raw.projectRelativePath,
          line = raw.line,
          preview = raw.text,
        )
      )
    }

    step.updatePayload(
      payload.copy(
        results = searchResultsForPayload.toList(),
        resultCount = searchResultsForPayload.size,
      )
    )

    // Sorts by absolute path, then line, then text, which makes the output order independent of
    // the order the index produced files in.
    return finalResults.sortedWith(compareBy({ it.file }, { it.line }, { it.text }))
  }

  // Accepts a VFS URL, an absolute path or a path relative to the project directory.
  private fun Project.resolveDirectoryVf(directory: String): VirtualFile? {
    if (directory.isEmpty()) return null
    if (!directory.startsWith("file://") && !directory.startsWith("jar://")) {
      return if (File(directory).isAbsolute) {
        LocalFileSystem.getInstance().findFileByPath(directory)
      } else {
        guessProjectDir()?.findFileByRelativePath(directory)
      }
    }
    return VirtualFileManager.getInstance().findFileByUrl(directory)
  }
}
