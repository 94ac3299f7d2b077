/*
 * Decides whether a name written in text refers to a Java or Kotlin class, method or field, and
 * returns the matching PSI elements. symbolExists is the suspend entry point: it checks the
 * feature flag, dumb mode and keywords, then a per-project result cache, then a cheap word-index
 * test, and only then resolves symbols under a smart-mode read action. Both hasSymbols and
 * getSymbols drive processSymbols with a Processor that either stops at the first hit or collects
 * up to a limit. processSymbols splits on whether the name is short or qualified, and searches
 * project scope before libraries. Any PSI modification discards the cached results.
 */
package com.android.studio.ml.bot.psi

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.symbol.LinkSymbolProvider
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiNameHelper
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ProjectScope
import com.intellij.psi.search.PsiSearchHelper
import com.intellij.psi.search.PsiShortNamesCache
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiSuperMethodUtil
import com.intellij.util.Processor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.jvm.internal.Ref
import org.jetbrains.kotlin.asJava.classes.KtLightClassForFacade
import org.jetbrains.kotlin.lexer.KtKeywordToken
import org.jetbrains.kotlin.lexer.KtTokens

/**
 * Resolves Java and Kotlin symbols in the project and, optionally, in its libraries. Lookups are
 * skipped while in dumb mode.
 */
class JvmLanguageSymbolProvider : LinkSymbolProvider {

  /**
   * Cache for symbolExists results, invalidated on PSI changes. Only valid when indexing is
   * complete (not in dumb mode).
   */
  private val symbolCacheKey: Key<CachedValue<ConcurrentMap<String, Boolean>>> =
    Key.create("JvmLanguageSymbolProvider.Cache")

  /**
   * Keeps one concurrent map on the project through CachedValuesManager; because it depends on
   * PsiModificationTracker.MODIFICATION_COUNT, any PSI change yields a fresh, empty map on the
   * next call.
   */
  private fun getCache(project: Project): ConcurrentMap<String, Boolean> {
    return CachedValuesManager.getManager(project)
      .getCachedValue(
        project,
        symbolCacheKey,
        {
          CachedValueProvider.Result.create(
            ConcurrentHashMap(),
            PsiModificationTracker.MODIFICATION_COUNT,
          )
        },
        false,
      )
  }

  /**
   * The flag and dumb-mode checks run before the cache is read, so a result computed while indexes
   * were incomplete is never stored or returned.
   */
  override suspend fun symbolExists(project: Project, name: String, includeLibraries: Boolean): Boolean {
    if (!StudioBotFlags.getInstance().isSymbolLinkificationEnabled()) return false
    if (DumbService.isDumb(project) || isKeyword(project, name)) return false

    val cache = getCache(project)
    // Including the scope flag keeps results apart, e.g. "true:Foo" and "false:Foo" can hold
    // different answers.
    val cacheKey = "$includeLibraries:$name"
    cache[cacheKey]?.let { return it }

    val stripped = LinkSymbolProvider.stripMethodSuffix(name)
    val lastDot = stripped.lastIndexOf('.')
    val lastHash = stripped.lastIndexOf('#')
    // Search the word index for the last segment of the name.
    val searchName =
      if (lastDot == -1 && lastHash == -1) stripped.removePrefix("@")
      else stripped.substring(maxOf(lastDot, lastHash) + 1)
    // A name ending in a separator, such as "Foo." or a bare "@", leaves nothing to search and
    // returns false without caching.
    if (searchName.isEmpty()) return false

    // Both read actions wait for smart mode, so index queries inside them see complete indexes.
    val inSmartMode = ReadConstraint.inSmartMode(project)
    // Cheap word index check before resolving any symbols.
    val wordExists = constrainedReadAction(inSmartMode) {
      val projectScope = GlobalSearchScope.projectScope(project)
      val libraryScope = ProjectScope.getLibrariesScope(project)
      val scope =
        if (includeLibraries) GlobalSearchScope.union(listOf(projectScope, libraryScope)) else projectScope
      // The processor returns false on the first file, which stops the scan, so
      // processAllFilesWithWord returns false exactly when some file in scope contains the word;
      // the final true makes the match case-sensitive.
      !PsiSearchHelper.getInstance(project).processAllFilesWithWord(searchName, scope, { false }, true)
    }
    if (!wordExists) {
      // Negative results are cached too, so repeated misses skip the word index until the PSI
      // changes.
      cache[cacheKey] = false
      return false
    }

    // The unstripped name is passed because processSymbols does its own suffix stripping and needs
    // to know whether a method suffix was present.
    val result = constrainedReadAction(inSmartMode) { hasSymbols(project, name, includeLibraries) }
    cache[cacheKey] = result
    return result
  }

  private fun hasSymbols(project: Project, name: String, includeLibraries: Boolean): Boolean {
    var found = Ref.BooleanRef()
    processSymbols(project, name, includeLibraries) { _ ->
      found.element = true
      false // Stop after finding the first one.
    }
    return found.element
  }

  /**
   * The processor returns false once 20 elements are collected, e.g. after the 20th add size < 20
   * is false and the search stops.
   */
  override fun getSymbols(
    project: Project,
    name: String,
    includeLibraries: Boolean,
  ): List<PsiElement> {
    val results = mutableListOf<PsiElement>()
    processSymbols(project, name, includeLibraries) { element ->
      results.add(element)
      results.size < 20
    }
    return results
  }

  /**
   * Accepts classes that are not nested, and methods or fields only when their containing class is
   * a Kotlin facade, i.e. Kotlin top-level functions and properties; members of ordinary classes
   * are rejected.
   */
  private fun isTopLevel(element: PsiElement): Boolean {
    if (element !is PsiMember) return false
    val containingClass = element.containingClass
    return when (element) {
      is PsiClass -> containingClass == null
      is PsiMethod,
      is PsiField -> containingClass is KtLightClassForFacade
      else -> false
    }
  }

  /**
   * Covers Java keywords via PsiNameHelper plus Kotlin hard and soft keywords, so words like
   * "class" or "by" are never linked.
   */
  private fun isKeyword(project: Project, name: String): Boolean {
    return PsiNameHelper.getInstance(project).isKeyword(name) || KOTLIN_KEYWORDS.contains(name)
  }

  /**
   * Drops any method that another method in the array overrides, so only the most-derived
   * declarations remain; the pairwise check is quadratic in the array size.
   */
  private fun filterOverrides(methods: Array<PsiMethod>): List<PsiMethod> {
    if (methods.size <= 1) return methods.asList()
    return methods.filter { m ->
      methods.none { other -> other != m && PsiSuperMethodUtil.isSuperMethod(other, m) }
    }
  }

  @RequiresReadLock
  override fun getSymbol(project: Project, name: String, includeLibraries: Boolean): PsiElement? =
    super.getSymbol(project, name, includeLibraries)

  /**
   * Each search step returns early as soon as the processor returns false; found records whether
   * any element was offered, so later fallback tiers are skipped once an earlier tier matched.
   */
  private fun processSymbols(
    project: Project,
    name: String,
    includeLibraries: Boolean,
    processor: Processor<PsiElement>,
  ) {
    if (!StudioBotFlags.getInstance().isSymbolLinkificationEnabled()) return
    if (DumbService.isDumb(project)) return

    if (isKeyword(project, name)) return

    val projectScope = GlobalSearchScope.projectScope(project)
    val librariesScope = ProjectScope.getLibrariesScope(project)
    // allScope also covers project files, which is why the library filter below rejects elements
    // already inside the project scope.
    val searchScope =
      if (includeLibraries) GlobalSearchScope.allScope(project) else projectScope
    // A method suffix narrows every short-name search to methods only; class and field lookups are
    // skipped.
    val hasMethodSuffix = LinkSymbolProvider.hasMethodSuffix(name)
    val strippedName = LinkSymbolProvider.stripMethodSuffix(name)

    var found = Ref.BooleanRef()

    val foundRecordingProcessor = Processor<PsiElement> { element ->
      found.element = true
      processor.process(element)
    }

    // A leading "@" is dropped so annotation references resolve, e.g. "@Composable" searches for
    // "Composable".
    if ('.' !in strippedName && '#' !in strippedName) {
      // Short name
      val finalName = if (strippedName.startsWith("@")) strippedName.substring(1) else strippedName
      val cache = PsiShortNamesCache.getInstance(project)

      // Returning true for rejected elements skips them without stopping the enumeration.
      val topLevelFilter = Processor<PsiElement> { element ->
        if (!isTopLevel(element)) return@Processor true
        return@Processor foundRecordingProcessor.process(element)
      }

      // Try classes in project
      if (!hasMethodSuffix && !processElements(cache, finalName, projectScope, false, false, topLevelFilter)) {
        return
      }

      // Try methods in project
      if (!processElements(cache, finalName, projectScope, true, false, topLevelFilter)) {
        return
      }

      // Try fields in project
      if (!hasMethodSuffix && !processElements(cache, finalName, projectScope, false, true, topLevelFilter)) {
        return
      }
      // Libraries are searched only when the project produced no top-level match.
      if (found.element) return

      // Then libraries
      if (includeLibraries) {
        // Only accepts top-level symbols outside the project
        val libFilter = Processor<PsiElement> libFilter@{ element ->
          if (!isTopLevel(element)) return@libFilter true

          // If it's in project scope, we already handled it (or didn't want it)
          val vf = element.containingFile?.virtualFile
          if (vf != null && projectScope.contains(vf)) return@libFilter true

          // It's a library symbol. Apply heuristic.
          val isImport =
            when (element) {
              is PsiMethod -> {
                // Library methods count only from kotlin or androidx packages, e.g. one in
                // "kotlin.collections" passes while one in "java.util" is skipped; library classes
                // always pass.
                val packageName = (element.containingFile as? PsiClassOwner)?.packageName ?: ""
                packageName == "kotlin" || packageName.startsWith("kotlin.") || packageName.startsWith("androidx.")
              }
              is PsiClass -> true
              else -> false
            }

          if (!isImport) return@libFilter true

          foundRecordingProcessor.process(element)
        }

        if (!hasMethodSuffix && !processElements(cache, finalName, searchScope, false, false, libFilter)) return

        if (!processElements(cache, finalName, searchScope, true, false, libFilter)) return

        if (!hasMethodSuffix && !processElements(cache, finalName, searchScope, false, true, libFilter)) return
      }
      if (found.element) return
    } else {
      // Qualified names are tried first as a whole class, then as class plus member, then as
      // package plus top-level function.
      if (!LinkSymbolProvider.isFullyQualifiedName(strippedName)) return

      // Fully qualified name
      // Try the whole name as a class in the project
      val pkg = JavaPsiFacade.getInstance(project).findClass(strippedName, projectScope)
      if (pkg != null) {
        foundRecordingProcessor.process(pkg)
        return
      }

      if (includeLibraries) {
        val libPkg = JavaPsiFacade.getInstance(project).findClass(strippedName, searchScope)
        // A library class is accepted only when it is not nested; nested library classes fall
        // through to the class-and-member split.
        if (libPkg != null && libPkg.containingClass == null) {
          foundRecordingProcessor.process(libPkg)
          return
        }
      }

      // Try splitting into class and member
      val lastDot = strippedName.lastIndexOf('.')
      val lastHash = strippedName.lastIndexOf('#')

      // A hash wins over a dot, e.g. "a.Foo#bar" splits into "a.Foo" and "bar", while "a.Foo.bar"
      // splits at the last dot.
      val splitPos = if (lastHash != -1) lastHash else lastDot

      if (splitPos != -1) {
        val cnlass = strippedName.substring(0, splitPos)
        val member = strippedName.substring(splitPos + 1)

        if (member.isNotEmpty()) {
          // Returns false once a matching member was handed to the processor.
          fun processMemberInClass(cls: PsiClass): Boolean {
            // Inherited methods are included; once any method matches, the function returns false
            // even if the processor asked to continue, so fields are never considered for that
            // class.
            val methods = cls.findMethodsByName(member, true)
            if (methods.isNotEmpty()) {
              val filtered = filterOverrides(methods)
              for (method in filtered) {
                if (!foundRecordingProcessor.process(method)) return false
              }
              return false
            }
            // With a method suffix only methods qualify, so fields are not tried.
            if (hasMethodSuffix) return true

            // Then try fields
            val field = cls.findFieldByName(member, true)
            // A field is offered once and ends the search whatever the processor returns.
            if (field != null) {
              foundRecordingProcessor.process(field)
              return false
            }
            return true
          }

          // Stops the class enumeration as soon as one class yields a matching member.
          fun processSymbolsClassProcessor(element: PsiElement): Boolean {
            if (element is PsiClass) {
              if (!processMemberInClass(element)) {
                return false
              }
            }
            return true
          }
          // Try to find class by the given name in project scope
          val cls = JavaPsiFacade.getInstance(project).findClass(cnlass, projectScope)
          if (cls != null) {
            if (!processMemberInClass(cls)) return
          }

          val cache = PsiShortNamesCache.getInstance(project)

          // Try to find class by the given short name in project scope
          if (!cnlass.contains('.')) {
            // Only an unqualified class part is searched by short name, e.g. "Foo#bar" checks
            // every project class named Foo.
            if (!processElements(
                cache,
                cnlass,
                projectScope,
                false,
                false,
                ::processSymbolsClassProcessor,
              )
            ) {
              return
            }
            if (found.element) return
          }

          // Try to find a package by the given name and top-level functions in it
          val pkg = JavaPsiFacade.getInstance(project).findPackage(cnlass)
          // Handles names like "kotlin.collections.listOf", where the part before the member is a
          // package rather than a class.
          if (pkg != null) {
            val finalProcessor = Processor<PsiElement>{ element ->
              if(element is PsiMethod) {
                // Compare the containing file's package so that Kotlin top-level functions match.
                val currentPkg = (element.containingFile as? PsiClassOwner)?.packageName
                // Methods named member from other packages are skipped and the enumeration
                // continues.
                if(currentPkg == cnlass) {
                  return@Processor foundRecordingProcessor.process(element)
                }
              }
              return@Processor true
            }
            if (!cache.processMethodsWithName(member, finalProcessor, projectScope, null)) {
              return
            }
            if (found.element) return
            // Library top-level functions are searched only for kotlin and androidx packages,
            // matching the short-name library rule.
            val isImportant = cnlass == "kotlin" || cnlass.startsWith("kotlin.") || cnlass.startsWith("androidx.")
            if (includeLibraries && isImportant) {
              if (!cache.processMethodsWithName(member, finalProcessor, searchScope, null)) {
                return
              }
              if (found.element) return
            }
          }
        }
      }
    }
  }

  /**
   * The methods flag takes precedence over fields, and with neither set classes are searched; the
   * result is false when the processor stopped the enumeration.
   */
  private fun processElements(
    nameCache: PsiShortNamesCache,
    name: String,
    scope: GlobalSearchScope,
    methods: Boolean,
    fields: Boolean,
    elementProcessor: Processor<PsiElement>,
  ): Boolean {
    return if (methods) {
      nameCache.processMethodsWithName(name, elementProcessor, scope, null)
    } else if (fields) {
      nameCache.processFieldsWithName(name, elementProcessor, scope, null)
    } else {
      nameCache.processClassesWithName(name, elementProcessor, scope, null)
    }
  }

  /**
   * Keyword texts come from the Kotlin lexer token sets; mapNotNull drops any token that is not a
   * KtKeywordToken.
   */
  companion object {
    /** Kotlin hard and soft keywords. */
    private val KOTLIN_KEYWORDS: Set<String> =
      (KtTokens.KEYWORDS.types + KtTokens.SOFT_KEYWORDS.types)
        .mapNotNull { (it as? KtKeywordToken)?.value }
        .toSet()
  }
}
