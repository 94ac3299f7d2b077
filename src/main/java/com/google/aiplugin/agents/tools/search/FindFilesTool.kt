/*
 * Searches a project for files whose path or name matches a literal or glob query and returns them
 * sorted by path, up to a result cap. findFiles builds a FilePattern and can first narrow the
 * search to a validated directory. findFilesByScope has FileNameCollector pick candidate names
 * from the file name index, then resolves each name in parallel, keeping files that match the
 * pattern and pass the AI exclude check. When a directory search through the index finds nothing,
 * findFilesByDirectory walks the directory tree instead. formatResponse turns a result list into
 * text.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.GlobalSearchScopesCore
import com.intellij.util.Processor
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds files that match a given pattern.
 *
 * Uses the file name index, with a recursive directory walk as a fallback.
 */
interface FindFilesTool {
  companion object {

    /** Collects the indexed file names that contain a name part or match the name glob. */
    class FileNameCollector(
      val nameParts: List<String>,
      val nameGlobRegex: Regex?,
      val scope: GlobalSearchScope,
    ) : Processor<String> {
      /**
       * Filled only while FilenameIndex.processAllFileNames runs; findFilesByScope reads it after
       * that call returns, so the launched coroutines never see it while it changes.
       */
      val names = mutableListOf<String>()

      override fun process(name: String): Boolean {
        // Name parts match as case-insensitive substrings, and the glob is tried only when no part
        // matches. For example, with parts ["*.kt"] the name "Main.kt" does not contain "*.kt" as
        // text, so the glob regex decides.
        if (nameParts.any { namePart -> name.contains(namePart, ignoreCase = true) }) {
          names.add(name)
        } else if (nameGlobRegex?.matches(name) == true) {
          names.add(name)
        }
        // Always returning true visits every indexed name in scope; the result cap is applied only
        // later, when names are resolved.
        return true
      }
    }

    /**
     * Decides whether a file matches by asking an ordered list of strategies. Both the raw and the
     * separator-normalized forms of the query are kept.
     */
    private data class FilePattern(
      val query: String,
      val project: Project,
      val projectRelativePathCalculator: ProjectRelativePathCalculator,
    ) {
      val normalizedQuery: String = FileUtil.toSystemIndependentName(query)
      /**
       * A null regex marks the query as literal and selects the single literal strategy below.
       */
      val globRegex: Regex? =
        if (!normalizedQuery.isLiteral()) convertGlobToRegex(normalizedQuery) else null

      /**
       * Order matters because matches takes the first non-null answer, so earlier strategies
       * override later ones.
       */
      private val strategies: List<FileMatchingStrategy> = buildList {
        if (globRegex == null) {
          add(FileMatchingStrategy.LiteralMatchingStrategy(query, normalizedQuery))
        } else {
          // Add static prefix match strategy
          val firstWildcardIndex = normalizedQuery.indexOfAny(REGEX_SPECIAL_CHAR_ARRAY)
          if (firstWildcardIndex > 0) {
            val literalPrefix = normalizedQuery.substring(0, firstWildcardIndex)
            add(FileMatchingStrategy.LiteralPrefixRequiredStrategy(literalPrefix))
          }

          // Add glob strategy for queries without slashes
          if (!normalizedQuery.contains('/')) {
            add(FileMatchingStrategy.NoSlashGlobStrategy(globRegex))
          }

          // Fallback glob strategy
          add(FileMatchingStrategy.FallbackGlobStrategy(globRegex, projectRelativePathCalculator))
        }
      }

      fun matches(file: VirtualFile): Boolean {
        // When every strategy returns null, the file counts as not matching.
        val result = strategies.firstNotNullOfOrNull { strategy -> strategy.matches(file) }
        if (result != null) {
          return result
        }
        return false
      }
    }

    /**
     * Helper function to format a list of files into a string response.
     */
    fun formatResponse(files: List<VirtualFile>): String {
      // Each line holds the path, a trailing "/" for directories, and the size in parentheses when
      // getFormattedFileSize returns non-null. An empty list yields an empty string.
      return files.joinToString("\n") { file ->
        val sizeStr =
          getFormattedFileSize(file.path)?.let { sizeString -> " ($sizeString)" } ?: ""
        val isDir = file.isDirectory
        "${file.path}${if (isDir) "/" else ""}$sizeStr"
      }
    }

    // Collects the files with the given name that match and pass the permission check.
    internal suspend fun collectFilePathsMatchingName(
      name: String,
      scope: GlobalSearchScope,
      fileMatches: (VirtualFile) -> Boolean,
      permissionCheck: (VirtualFile) -> Boolean,
    ): Set<VirtualFile> =
      readAction {
          // Runs under the read action because index access needs it. The pattern filter runs
          // before the permission filter, so exclusion status is looked up only for files that
          // match.
          val files = FilenameIndex.getVirtualFilesByName(name, scope)
          files
            .filter { fileOrDir ->
              fileMatches(fileOrDir)
            }
            .filter { fileOrDir ->
              permissionCheck(fileOrDir)
            }
            .toSet()
        }

    /**
     * Default for maxResults in findFiles.
     */
    private const val FIND_FILES_LIMIT = 1600

    /**
     * Sealed interface for directory validation result.
     */
    sealed interface DirectoryValidationResult {
      data class Success(val file: VirtualFile) : DirectoryValidationResult

      /**
       * Each failure carries a message and a status for the caller. NotAbsolute and NotFound both
       * report ERR_FILE_NOT_FOUND, so only the message tells them apart.
       */
      sealed interface Failure : DirectoryValidationResult {
        val message: String
        val status: ToolExecutionStatus

        data class NotAbsolute(val path: String) : Failure {
          override val message: String = "Directory is not an absolute path: $path"
          override val status: ToolExecutionStatus =
            ToolExecutionStatus.ERR_FILE_NOT_FOUND
        }

        data class NotFound(val path: String) : Failure {
          override val message: String = "Directory not found or is not a directory: $path"
          override val status: ToolExecutionStatus =
            ToolExecutionStatus.ERR_FILE_NOT_FOUND
        }

        data class Excluded(val path: String) : Failure {
          override val message: String = "Directory is blocked by AI exclude policies: $path"
          override val status: ToolExecutionStatus =
            ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
        }
      }
    }

    /**
     * Validates that provided directory is an absolute path to an existing directory
     * that is not blocked by AI exclude policies.
     * The canonical path is used when it can be resolved.
     */
    fun validateDirectory(
      permissions: PermissionChecker,
      project: Project,
      directory: String,
    ): DirectoryValidationResult {
      // Separators are normalized before building the File, but every failure reports the caller's
      // original string.
      val normalizedDir = FileUtil.toSystemIndependentName(directory)
      val dirFile = File(normalizedDir)
      if (!dirFile.isAbsolute) {
        return DirectoryValidationResult.Failure.NotAbsolute(directory)
      }
      // The canonical path resolves "." and ".." segments and symbolic links. If resolving it
      // throws, the absolute path is used instead, which may still contain them.
      val canonicalPath =
        try {
          dirFile.canonicalPath
        } catch (e: Exception) {
          dirFile.absolutePath
        }
      // Checks run in a fixed order (absolute, then existing directory, then exclusion), and the
      // first failure is returned.
      val vfs = LocalFileSystem.getInstance().findFileByPath(canonicalPath)
      if (vfs == null || !vfs.isDirectory) {
        return DirectoryValidationResult.Failure.NotFound(directory)
      }

      val aiExcludeService = AiExcludeService.getInstance(project)
      if (aiExcludeService.getExclusionStatus(vfs).isBlocked(permissions)) {
        return DirectoryValidationResult.Failure.Excluded(directory)
      }

      return DirectoryValidationResult.Success(vfs)
    }

    /**
     * Validates a directory and returns the VirtualFile if valid, otherwise null.
     */
    fun findDirectory(
      permissions: PermissionChecker,
      project: Project,
      directory: String,
    ): VirtualFile? {
      // The failure reason is dropped; callers that need the message or status should use
      // validateDirectory.
      return (validateDirectory(permissions, project, directory)
          as? DirectoryValidationResult.Success)
        ?.file
    }

    /**
     * Finds files matching the query. Returns sorted list of files.
     */
    suspend fun findFiles(
      permissions: PermissionChecker,
      query: String,
      project: Project,
      projectRelativePathCalculator: ProjectRelativePathCalculator =
        ProjectRelativePathCalculator(project),
      maxResults: Int = FIND_FILES_LIMIT,
      directory: String = "",
      monitorAction: (List<VirtualFile>) -> Unit = {},
    ): List<VirtualFile> {
      // A blank query returns at once, without touching the index.
      if (query.isBlank()) return emptyList()
      val pattern = FilePattern(query, project, projectRelativePathCalculator)
      val aiExcludeService = AiExcludeService.getInstance(project)

      if (directory.isNotEmpty()) {
        // An invalid or excluded directory yields an empty list, which callers cannot tell apart
        // from a search with no matches.
        val dir =
          findDirectory(permissions, project, directory)
            ?: return emptyList()

        // Recursive directory scope, so matches in nested subdirectories are found too.
        val searchScope = GlobalSearchScopesCore.directoryScope(project, dir, true)
        val scopeSearchResults =
          findFilesByScope(
            permissions,
            pattern,
            aiExcludeService,
            project,
            searchScope,
            maxResults,
            monitorAction,
          )

        if (scopeSearchResults.isNotEmpty()) {
          return scopeSearchResults
        }
        // The fallback walk does not call monitorAction, so progress is reported only from the
        // index search.
        return findFilesByDirectory(permissions, pattern, aiExcludeService, project, maxResults, dir)
      } else {
        val searchScope = GlobalSearchScope.projectScope(project)
        return findFilesByScope(
          permissions,
          pattern,
          aiExcludeService,
          project,
          searchScope,
          maxResults,
          monitorAction,
        )
      }
    }

    private suspend fun findFilesByDirectory(
      permissions: PermissionChecker,
      pattern: FilePattern,
      aiExcludeService: AiExcludeService,
      project: Project,
      maxResults: Int,
      dir: VirtualFile,
    ): List<VirtualFile> =
      readAction {
        // LinkedHashSet keeps each file at most once.
        val results = LinkedHashSet<VirtualFile>()
        VfsUtilCore.iterateChildrenRecursively(
          dir,
          null,
        ) { fileOrDir ->
          if (fileOrDir.isDirectory) {
            return@iterateChildrenRecursively true
          }

          if (
            pattern.matches(fileOrDir) &&
              !aiExcludeService.getExclusionStatus(fileOrDir).isBlocked(permissions)
          ) {
            results.add(fileOrDir)
          }
          // Returning false stops the walk. With maxResults 1600, the walk ends right after the
          // 1600th accepted file.
          results.size < maxResults
        }
        results.sortedBy { it.path }
      }

    private suspend fun findFilesByScope(
      permissions: PermissionChecker,
      pattern: FilePattern,
      aiExcludeService: AiExcludeService,
      project: Project,
      searchScope: GlobalSearchScope,
      maxResults: Int,
      monitorAction: (List<VirtualFile>) -> Unit,
    ): List<VirtualFile> {
      // The raw and normalized forms can differ. For the query "src\Main.kt" the raw name part is
      // the whole string, while the normalized query "src/Main.kt" gives "Main.kt". distinct
      // merges the two when they are equal.
      val namePart = pattern.query.substringAfterLast('/')
      val normalizedNamePart = pattern.normalizedQuery.substringAfterLast('/')
      val nameGlobRegex =
        if (!normalizedNamePart.isLiteral()) {
          convertGlobToRegex(normalizedNamePart)
        } else {
          null
        }
      val nameParts = listOf(namePart, normalizedNamePart).filter { it.isNotEmpty() }.distinct()
      val fileNameCollector = FileNameCollector(nameParts, nameGlobRegex, searchScope)
      val fileMatches = { fileOrDir: VirtualFile -> pattern.matches(fileOrDir) }
      val permissionCheck = { fileOrDir: VirtualFile ->
        !aiExcludeService.getExclusionStatus(fileOrDir).isBlocked(permissions)
      }
      // A concurrent set, because the launched coroutines add to it at the same time.
      val files = ConcurrentHashMap.newKeySet<VirtualFile>()
      coroutineScope {
        // Gather candidate names from the index, then resolve each name in parallel.
        readAction { FilenameIndex.processAllFileNames(fileNameCollector, searchScope, null) }
        for (name in fileNameCollector.names) {
          // The size check happens before each launch, while earlier coroutines may still be
          // adding files, so the set can grow past maxResults.
          if (files.size >= maxResults) break
          launch {
            val matchingFiles =
              collectFilePathsMatchingName(name, searchScope, fileMatches, permissionCheck)
            files.addAll(matchingFiles)
            // Called after each name resolves, with a snapshot that may hold more than maxResults
            // files.
            monitorAction(files.toList())
          }
        }
      }
      // coroutineScope has waited for all launched work by this point. Sorting before take means
      // the files kept are the first by path, not the first found.
      return files.sortedBy { it.path }.take(maxResults)
    }
  }
}
