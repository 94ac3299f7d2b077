package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.findVirtualFile
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ProjectScope
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Utility to resolve symbols to their declarations.
 *
 * This object resolves symbols (e.g. partial or fully qualified names) into their corresponding
 * PSI nodes.
 */
object DeclarationResolver {

  /**
   * Resolves a symbol to a list of matching declarations in the project.
   *
   * @param project The current IntelliJ project.
   * @param symbol A fully qualified or unqualified symbol name including parameters (e.g., "Map",
   *   "java.util.Map", "MyClass.foo(String, int)").
   * @param contextSnippet An optional context snippet from the context file where the symbol usage
   *   is located.
   * @param contextFilePath An optional path to a file providing additional context.
   * @param fileSystem The virtual file system used to resolve [contextFilePath].
   * @param include glob with include-patterns.
   * @param exclude glob with exclude-patterns.
   * @param duplicate if false, equivalent results are removed from the list.
   * @param maxResults The maximum number of results to return.
   * @return A list of resolved declarations as search results.
   */
  @RequiresReadLock
  fun resolve(
    project: Project,
    symbol: String,
    contextSnippet: String = "",
    contextFilePath: String = "",
    fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
    permissions: PermissionChecker? = null,
    flexible: Boolean = false,
    include: String = "",
    exclude: String = "",
    maxResults: Int = 1600,
    duplicate: Boolean = false,
  ): List<SymbolSearchResult> {
    // Fail before any PSI or index lookup, because a disposed project cannot be queried.
    if (project.isDisposed) {
      throw SymbolResolutionException("project is closed")
    }

    // 1. Get context file
    val contextFile: VirtualFile? = getVirtualFile(project, contextFilePath, fileSystem, permissions)

    // 2. Resolve symbol
    val symbols =
      if (duplicate) {
        resolveAll(project, symbol, contextSnippet, contextFile, flexible, maxResults)
      } else {
        resolveUnique(project, symbol, contextSnippet, contextFile, flexible, maxResults)
      }

    // 3. Filter results by include/exclude patterns.
    return if (include.isEmpty() && exclude.isEmpty()) {
      // With no patterns, results are returned unfiltered.
      symbols
    } else {
      symbols.filter { symbol ->
        val psiFile = symbol.element.containingFile
        // Elements with no backing virtual file cannot be matched against globs, so they are
        // always kept.
        val vFile = psiFile?.virtualFile ?: return@filter true

        (include.isEmpty() || matchesPattern(project, vFile, include)) &&
          (exclude.isEmpty() || !matchesPattern(project, vFile, exclude))
      }
    }
  }

  private fun getVirtualFile(
    project: Project,
    contextFilePath: String,
    fileSystem: VirtualFileSystem,
    permissions: PermissionChecker? = null,
  ): VirtualFile? {
    if (contextFilePath.isEmpty()) {
      return null
    }
    val file =
      findVirtualFile(contextFilePath, fileSystem)
        ?: throw SymbolResolutionException("context file not found")
    val exclusionStatus = AiExcludeService.getInstance(project).getExclusionStatus(file)
    val isBlocked =
      if (permissions != null) {
        exclusionStatus.isBlocked(permissions)
      } else {
        // With no permission checker, any status other than ALLOWED blocks the file.
        exclusionStatus != AiExcludeService.ExclusionStatus.ALLOWED
      }
    if (isBlocked) {
      val errorMsg =
        when (exclusionStatus) {
          AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE -> "context file blocked by aiexclude"
          AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE -> "context file blocked by gitignore"
          AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> "context file is outside the project"
          else -> "context file blocked"
        }
      throw SymbolResolutionException(errorMsg, true)
    }
    // Runs after the exclusion check, so an excluded file reports its exclusion reason rather than
    // this one. allScope also covers libraries, so a library file is accepted as context.
    if (!GlobalSearchScope.allScope(project).contains(file)) {
      throw SymbolResolutionException("context file is outside the project")
    }
    return file
  }

  /**
   * Resolves the symbol to all matching declarations, dropping equivalent ones.
   *
   * @param project The current IntelliJ project.
   * @param symbol A fully qualified or unqualified symbol name, including parameters.
   * @param contextSnippet An optional context snippet from the file where the symbol usage is
   *   located (used to resolve ambiguous names).
   * @param contextFile An optional context file (used as a hint to limit search or resolve local
   *   scopes).
   */
  @RequiresReadLock
  private fun resolveUnique(
    project: Project,
    symbol: String,
    contextSnippet: String = "",
    contextFile: VirtualFile? = null,
    flexible: Boolean = false,
    maxResults: Int = 1600,
  ): List<SymbolSearchResult> {
    val allSymbols =
      resolveAll(project, symbol, contextSnippet, contextFile, flexible, maxResults = maxResults)
    // Zero or one result cannot contain equivalent pairs.
    if (allSymbols.size <= 1) {
      return allSymbols
    }

    val psiManager = PsiManager.getInstance(project)
    // Keeps the first element of each equivalence group and preserves the original order. The
    // check is quadratic in the number of results: at the default cap of 1600 with all results
    // distinct, that is about 1.3 million areElementsEquivalent calls.
    return allSymbols.fold(mutableListOf<SymbolSearchResult>()) { mutableList, currentElement ->
      val isUnique =
        mutableList.all { existing ->
          !psiManager.areElementsEquivalent(currentElement.element, existing.element)
        }
      if (isUnique) {
        mutableList.add(currentElement)
      }
      mutableList
    }
  }

  /**
   * Resolves the symbol to all matching declarations.
   *
   * @param project The current IntelliJ project.
   * @param symbol A fully qualified or unqualified symbol name, including parameters.
   * @param contextSnippet An optional context snippet from the file where the symbol usage is
   *   located (used to resolve ambiguous names).
   * @param contextFile An optional context file (used as a hint to limit search or resolve local
   *   scopes).
   */
  @RequiresReadLock
  private fun resolveAll(
    project: Project,
    symbol: String,
    contextSnippet: String = "",
    contextFile: VirtualFile? = null,
    flexible: Boolean = false,
    maxResults: Int = 1600,
  ): List<SymbolSearchResult> {
    val symbols = ArrayList<SymbolSearchResult>()

    // Strip a leading "." and surrounding whitespace; a blank symbol yields no results.
    val processedSymbol = symbol.removePrefix(".").trim()
    if (processedSymbol.isBlank()) {
      return emptyList()
    }

    // 1) RESOLVING USING CONTEXT-FILE
    //    Check if the symbol can be easily resolved using the context file.
    if (contextFile != null) {
      val psiFile =
        contextFile.findPsiFile(project)
          ?: throw SymbolResolutionException("context file AST not found")

      if (processedSymbol.isEmpty()) {
        return emptyList()
      }

      val document = psiFile.fileDocument
      if (contextSnippet.isEmpty()) {
        // We don't have context, we search the whole file
        val foundSymbols = LinkedHashSet<SymbolSearchResult>()
        val (qualifier, shortName) =
          if (processedSymbol.isQualifiedName()) {
            processedSymbol.splitQualifiedName()
          } else {
            "" to processedSymbol
          }
        // If the split yields an empty short name, the whole symbol is matched instead.
        val nameToMatch = if (shortName.isEmpty()) processedSymbol else shortName

        PsiTreeUtil.processElements(
          psiFile,
          object : PsiElementProcessor<PsiElement> {
            // Returning false stops the traversal once maxResults results have been collected.
            override fun execute(element: PsiElement): Boolean {
              // Only leaf elements whose text equals the name are examined. A leaf can be both a
              // reference and a declaration name, so it may be added twice here. The LinkedHashSet
              // keeps first-seen order.
              if (element.firstChild == null && element.text == nameToMatch) {
                // Check if it's a reference
                val reference = element.findReferenceAt(0)
                if (reference != null) {
                  val resolved = reference.resolve()
                  if (resolved != null) {
                    val target = resolved.navigationElement ?: resolved
                    // If qualified search, we must verify the full name
                    val match =
                      if (qualifier.isNotEmpty()) {
                        val fqName =
                          com.intellij.ide.actions.QualifiedNameProviderUtil.getQualifiedName(
                            target
                          ) ?: ""
                        qualifiedNamesMatch(fqName, processedSymbol)
                      } else {
                        true
                      }

                    if (match) {
                      foundSymbols.add(SymbolSearchResult(target))
                    }
                  }
                }

                // Check if it's a declaration
                val parent =
                  PsiTreeUtil.getParentOfType(
                    element,
                    com.intellij.psi.PsiNameIdentifierOwner::class.java,
                  )
                if (parent != null && parent.nameIdentifier == element) {
                  val target = parent.navigationElement ?: parent
                  val match =
                    if (qualifier.isNotEmpty()) {
                      val fqName =
                        com.intellij.ide.actions.QualifiedNameProviderUtil.getQualifiedName(target)
                          ?: ""
                      qualifiedNamesMatch(fqName, processedSymbol)
                    } else {
                      true
                    }

                  if (match) {
                    foundSymbols.add(SymbolSearchResult(target))
                  }
                }
              }
              // Stop if found enough
              return foundSymbols.size < maxResults
            }
          },
        )
        symbols.addAll(foundSymbols)
      } else {
        val charContent = document.charsSequence.toString()
        // Only the first occurrence of the snippet in the file is used as the anchor.
        val startIndex = charContent.indexOf(contextSnippet)
        // If the snippet is not in the file, the else branch repeats the search over the whole
        // file with an empty snippet.
        if (startIndex >= 0) {
          // Try to find the symbol name within the snippet
          var simpleName = processedSymbol
          var snipSymbolIndex = contextSnippet.indexOf(simpleName)

          // The qualified form is absent from the snippet, so retry with just the short name, as
          // usages are often unqualified.
          if (snipSymbolIndex < 0 && processedSymbol.isQualifiedName()) {
            val (_, sName) = processedSymbol.splitQualifiedName()
            simpleName = sName
            snipSymbolIndex = contextSnippet.indexOf(simpleName)
          }

          if (snipSymbolIndex >= 0) {
            // Find the precise offset where the symbol is expected to be:
            // the name after the last '.' or '#' separator.
            var lastPart = simpleName.substringAfterLast('.')
            lastPart = lastPart.substringAfterLast('#')
            // Worked example: symbol "Foo.bar" and snippet "x = Foo.bar(1)" starting at file
            // offset 100. Then snipSymbolIndex is 4, lastPart is "bar" and childIndex is 4, so
            // absoluteOffset is 108, the 'b' of "bar". Stripping '#' handles forms like "Foo#bar".
            val childIndex = simpleName.lastIndexOf(lastPart)
            val absoluteOffset = startIndex + snipSymbolIndex + childIndex

            // Try to resolve reference at that offset
            val reference = psiFile.findReferenceAt(absoluteOffset)
            val resolved = reference?.resolve()

            if (resolved != null) {
              // Navigate to definition if possible
              val target = resolved.navigationElement ?: resolved
              symbols.add(SymbolSearchResult(target))
            } else {
              // Try resolving declaration at that offset
              val element = psiFile.findElementAt(absoluteOffset)

              // Usually symbol is identifier.
              // We can check if element is name identifier of a PsiNameIdentifierOwner.
              val parent =
                PsiTreeUtil.getParentOfType(
                  element,
                  com.intellij.psi.PsiNameIdentifierOwner::class.java,
                )

              if (parent != null && parent.nameIdentifier == element) {
                val target = parent.navigationElement ?: parent
                symbols.add(SymbolSearchResult(target))
              }
            }

            // Once the snippet and the name were both located, a failure to resolve throws here
            // and does not fall through to the text search below.
            if (symbols.isEmpty()) {
              throw SymbolResolutionException("symbol resolution failed")
            }
          } else {
            throw SymbolResolutionException("symbol not found in context snippet")
          }
        } else {
          // The snippet is not in the file: search the whole file instead.
          return resolveAll(project, processedSymbol, "", contextFile, flexible, maxResults = maxResults)
        }
      }

      // If this symbol is found, no need to check other symbols globally.
      if (!symbols.isEmpty()) {
        // Context-file results take precedence over the global search. An empty whole-file search
        // falls through to the text search.
        return symbols
      }
    }

    // 2) RESOLVING BY TEXT SEARCH
    val module = contextFile?.let { ModuleUtilCore.findModuleForFile(it, project) }
    // Module scopes come first and the library scope is appended last. This order decides which
    // scope's exact matches win, because the loop stops at the first exact match.
    val includeLibraries = moduleScopesInProject(project, module)

    val scopes: List<GlobalSearchScope> =
      includeLibraries + listOf(ProjectScope.getLibrariesScope(project))
    val isQualified = processedSymbol.isQualifiedName()
    // processedSymbol is non-blank and trimmed at this point, so index 0 exists and is not
    // whitespace.
    val shouldLookForClasses = processedSymbol[0].isUpperCase() || isQualified

    val matchedSymbols = ArrayList<SymbolSearchResult>()
    val fuzzyMatchedSymbols = ArrayList<SymbolSearchResult>()

    // We search first in the project, then in libraries
    for (scope in scopes) {
      val scopeMatches = ArrayList<SymbolSearchResult>()

      // 1. Search for classes (Qualified Names or Uppercase)
      if (shouldLookForClasses) {
        val foundClasses = findClasses(project, processedSymbol, scope, flexible, maxResults)
        scopeMatches.addAll(foundClasses.map { SymbolSearchResult(it) })

        // 1b. Fallback for qualified names (Inner classes / Methods / Fields)
        if (scopeMatches.size < maxResults && isQualified) {
          val (qualifier, shortName) = processedSymbol.splitQualifiedName()
          val strategy = QualifiedNameSearchStrategy.getSearchStrategy(qualifier, shortName)

          val (searchName, matchTerm) =
            if (strategy != null) {
              // With a strategy, the strategy's symbol is searched and candidates must match the
              // qualifier. Without one, the short name is searched and candidates must match the
              // full symbol.
              strategy.symbolToSearch to qualifier
            } else {
              shortName to processedSymbol
            }

          // Always positive, because this branch runs only when scopeMatches.size < maxResults.
          val remainingSlots = maxResults - scopeMatches.size

          val candidates =
            if (strategy != null) {
              // Try a class search first
              val classes = findClasses(project, searchName, scope, flexible, remainingSlots)
              // If the class search finds nothing, it falls back to a general symbol search for
              // the same name.
              if (classes.isEmpty()) {
                findSymbols(project, searchName, scope, flexible, remainingSlots)
              } else {
                classes
              }
            } else {
              findSymbols(project, searchName, scope, flexible, remainingSlots)
            }

          for (psiElement in candidates) {
            val fqName =
              com.intellij.ide.actions.QualifiedNameProviderUtil.getQualifiedName(psiElement)
            if (fqName != null && qualifiedNamesMatch(fqName, matchTerm)) {
              // Adjust
              val target = strategy?.adjustment?.invoke(psiElement) ?: psiElement

              // The strategy travels with the result, unlike the plain class and symbol matches.
              scopeMatches.add(SymbolSearchResult(target, strategy))
              if (scopeMatches.size >= maxResults) break
            }
          }
        }
      }

      // 2. Search for general symbols (Methods, Fields, etc.)
      if (scopeMatches.size < maxResults) {
        val remainingSlots = maxResults - scopeMatches.size
        val foundSymbols = findSymbols(project, processedSymbol, scope, flexible, remainingSlots)
        scopeMatches.addAll(foundSymbols.map { SymbolSearchResult(it) })
      }

      // 3. Evaluate the scope
      if (scopeMatches.isNotEmpty()) {
        // Earlier scopes never yielded an exact match, otherwise the loop would have stopped, so
        // every exact match comes from a single scope. Fuzzy matches accumulate across all visited
        // scopes.
        val (exact, fuzzy) = scopeMatches.partition { it.element.isExactMatch(processedSymbol) }
        matchedSymbols.addAll(exact)
        fuzzyMatchedSymbols.addAll(fuzzy)

        // Found an exact match, stop searching more distant scopes.
        // If we only found fuzzy matches, we continue to the next scope.
        if (exact.isNotEmpty()) break
      }
    }

    // Exact matches always precede fuzzy ones. The cap is reapplied here because fuzzy matches
    // from several scopes can together exceed maxResults.
    return (matchedSymbols + fuzzyMatchedSymbols).take(maxResults)
  }
}
