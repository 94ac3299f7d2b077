/*
 * Resolves a resource reference string, such as a color, string or theme attribute, against the
 * module that owns a given layout file, and returns every value it finds across resource
 * configurations and relevant themes. `resolve` first finds the module, its resource repository
 * manager, the layout's XmlFile and its Configuration, and collects theme names through
 * `findThemes`; then, inside one read action, it sends theme-attribute references to
 * `resolveThemeAttr` and all others to `resolveNormalResource`. Both get a ResourceResolver per
 * theme and qualifier set from the configuration's resolver cache, and label each value with its
 * qualifiers and project-relative source file.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.SdkConstants.ANDROID_URI
import com.android.SdkConstants.AUTO_URI
import com.android.SdkConstants.TOOLS_URI
import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference
import com.android.ide.common.resources.ResourceRepository
import com.android.ide.common.resources.ResourceResolver
import com.android.resources.ResourceUrl
import com.android.tools.configurations.Configuration
import com.android.tools.idea.configurations.ConfigurationManager
import com.android.tools.idea.model.MergedManifestManager
import com.android.tools.idea.res.IdeResourcesUtil
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.android.tools.idea.run.activity.DefaultActivityLocator
import com.android.tools.idea.uibuilder.type.LayoutFileType
import com.google.aiplugin.agents.projectRelativePath
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import kotlinx.coroutines.guava.await
import org.jetbrains.android.facet.AndroidFacet

/**
 * Resolves Android resource references (e.g., @string/my_label or @android:color/white) to their actual values
 * across different configurations within the context of an XML layout file. If a theme attribute is referenced
 * (e.g., ?attr/colorPrimary), it resolves it across all possible themes applied to the layout based on where the
 * layout is used.
 *
 * Only XML layout files are accepted as the context file.
 */
object AndroidResourceResolver {
    private val LOG = Logger.getInstance(AndroidResourceResolver::class.java)

    /**
     * Returns Error only when the module, repository manager or layout file cannot be found; a
     * reference that fails to parse or resolve gives a successful empty list. Themes are gathered
     * before the reference is parsed, so that lookup runs even for unparseable input.
     */
    suspend fun resolve(
      project: Project,
      contextFile: VirtualFile,
      reference: String
    ): ResolveResult {
      val module = ModuleUtilCore.findModuleForFile(contextFile, project)
                   ?: return ResolveResult.Error("Android module not found for file: ${contextFile.path}")

      val repoManager = StudioResourceRepositoryManager.getInstance(module)
                        ?: return ResolveResult.Error("Resource repository manager not available for module: ${module.name}")

      // The takeIf turns XML files that are not layout resources, such as a values file, into
      // null, which ends in the Error below.
      val psiFile = readAction {
        (PsiManager.getInstance(project).findFile(contextFile) as? XmlFile)?.takeIf { LayoutFileType.isResourceTypeOf(it) }
      } ?: return ResolveResult.Error("Context file is not a supported layout resource: ${contextFile.path}")

      // This configuration supplies the target, default theme, overlays and resolver cache used by
      // every resolution step below.
      val configuration = ConfigurationManager.getOrCreateInstance(module).getConfiguration(contextFile)

      val relevantThemes = findThemes(project, psiFile, module, configuration)

      val resourceUrl = ResourceUrl.parse(reference) ?: return ResolveResult.Success(emptyList())

      return readAction {
        val namespaceResolver = IdeResourcesUtil.getNamespaceResolver(psiFile)
        // The namespace resolver maps the XML prefixes declared in the layout file, and names
        // without a namespace fall back to the module namespace.
        val resourceReference = resourceUrl.resolve(repoManager.namespace, namespaceResolver) ?: return@readAction ResolveResult.Success(emptyList())

        val appRepository = repoManager.appResources

        // isTheme is true for question-mark references such as ?attr/colorPrimary, which have no
        // single value and must be looked up inside each theme.
        val values = if (resourceUrl.isTheme) {
          resolveThemeAttr(resourceReference, repoManager.namespace, configuration, appRepository, relevantThemes, project)
        } else {
          resolveNormalResource(resourceReference, appRepository, configuration, relevantThemes, project)
        }

        ResolveResult.Success(values)
      }
    }

    /**
     * Looks up every definition of the reference in the app repository, one per qualifier folder,
     * and resolves each one. Each label joins the qualifiers with the source path, for example
     * "night (app/src/main/res/values-night/colors.xml)", or uses "default" for an unqualified
     * folder. An empty lookup gives an empty list.
     */
    private fun resolveNormalResource(
      resourceReference: ResourceReference,
      appRepository: ResourceRepository,
      configuration: Configuration,
      relevantThemes: Set<String>,
      project: Project
    ): List<ResolvedValue> {
      val resources = appRepository.getResources(resourceReference)
      val resolverCache = configuration.settings.resolverCache

      return resources.flatMap { item ->
        val configSuffix = item.configuration.qualifierString.ifEmpty { "default" }
        val sourceFile = IdeResourcesUtil.getSourceAsVirtualFile(item)
        val relativePath = sourceFile?.let { projectRelativePath(it, project) }
        val formattedConfig = if (relativePath != null) {
          "$configSuffix ($relativePath)"
        }
        else {
          configSuffix
        }

        val value = item.resourceValue
        val valueStr = value?.value

        // Values that point to a theme attribute depend on the theme, so resolve them once per relevant theme.
        if (valueStr != null && valueStr.startsWith("?")) {
          // Yields one entry per theme for this definition. If the resolver returns nothing, the
          // raw "?..." text is kept as the value.
          relevantThemes.map { theme ->
            val resolver = resolverCache.getResourceResolver(configuration.target, theme, item.configuration, configuration.overlays)

            val resolved = resolver.resolveResValue(value)

            ResolvedValue("Theme: $theme, Config: $formattedConfig", resolved?.value ?: valueStr)
          }
        }
        else {
          // Plain values are resolved once with the configuration's own theme, which follows
          // reference chains such as one string pointing at another.
          val resolver =
            resolverCache.getResourceResolver(configuration.target, configuration.theme, item.configuration, configuration.overlays)
          val resolved = resolver.resolveResValue(value)
          listOf(ResolvedValue(formattedConfig, resolved?.value ?: valueStr))
        }
      }
    }

    /**
     * For each theme name, resolves the attribute once per app definition of that style, or once
     * against the full configuration when the app defines none. Theme names that do not parse or
     * resolve are skipped, and lookups that find no value are dropped.
     */
    private fun resolveThemeAttr(
      resourceReference: ResourceReference,
      moduleNamespace: ResourceNamespace,
      configuration: Configuration,
      appRepository: ResourceRepository,
      relevantThemes: Set<String>,
      project: Project
    ): List<ResolvedValue> {
      val resolverCache = configuration.settings.resolverCache
      return relevantThemes.flatMap { style ->
        val parsedStyle = ResourceUrl.parse(style) ?: return@flatMap emptyList()
        // EMPTY_RESOLVER maps no prefixes, so a style name without a namespace is taken to be in
        // the module namespace.
        val styleReference = parsedStyle.resolve(moduleNamespace, ResourceNamespace.Resolver.EMPTY_RESOLVER) ?: return@flatMap emptyList()

        val resources = appRepository.getResources(styleReference)

        // Themes not defined in the app resources (e.g. framework themes) are resolved against the full configuration.
        if (resources.isEmpty()) {
          val configSuffix = "default"
          val formattedConfig = configSuffix

          // fullConfig stands in for the qualifier set, because no app resource item exists to
          // provide one.
          val resolver =
            resolverCache.getResourceResolver(configuration.target, style, configuration.fullConfig, configuration.overlays)
          listOfNotNull(
            resolveAttrInTheme(
              resolver,
              resourceReference,
              "Theme: $style, Config: $formattedConfig"
            )
          )
        }
        else {
          resources.mapNotNull { item ->
            val configSuffix = item.configuration.qualifierString.ifEmpty { "default" }
            val sourceFile = IdeResourcesUtil.getSourceAsVirtualFile(item)
            val relativePath = sourceFile?.let { projectRelativePath(it, project) }
            val formattedStyle = if (relativePath != null) {
              "$style ($relativePath)"
            }
            else {
              style
            }
            val formattedConfig = configSuffix

            // The resolver is keyed on this style definition's own qualifiers, so a theme declared
            // in values-night is read with night qualifiers.
            val resolver = resolverCache.getResourceResolver(configuration.target, style, item.configuration, configuration.overlays)

            resolveAttrInTheme(resolver, resourceReference, "Theme: $formattedStyle, Config: $formattedConfig")
          }
        }
      }
    }

    /**
     * findItemInTheme looks the attribute up in the theme and returns null if it is absent, so the
     * caller drops that theme. The found value is then resolved further; if that fails, its
     * unresolved text is used, and the entry is dropped only when both are null.
     */
    private fun resolveAttrInTheme(
        resolver: ResourceResolver,
        resourceReference: ResourceReference,
        configSuffix: String
    ): ResolvedValue? {
        val value = resolver.findItemInTheme(resourceReference) ?: return null
        val resolved = resolver.resolveResValue(value)
        val finalValue = resolved?.value ?: value.value
        return if (finalValue != null) ResolvedValue(configSuffix, finalValue) else null
    }

    /**
     * Adds the root-tag theme and the themes of activities that use the layout; only if both give
     * nothing does it fall back, in order, to the default activity in the merged manifest, the app
     * theme and the configuration theme. The last step always adds a value, so the result is never
     * empty and the per-theme loops always run at least once.
     */
    private suspend fun findThemes(
      project: Project,
      psiFile: XmlFile,
      module: Module,
      configuration: Configuration
    ): Set<String> {
      val themes = mutableSetOf<String>()

      val themeInfoProvider = configuration.settings.configModule.themeInfoProvider

      // Theme declared on the layout's root tag; tools:theme takes precedence.
      readAction {
        psiFile.rootTag?.let { tag ->
          val androidTheme = tag.getAttributeValue("theme", ANDROID_URI)
          val autoTheme = tag.getAttributeValue("theme", AUTO_URI)
          val toolsTheme = tag.getAttributeValue("theme", TOOLS_URI)
          // tools:theme wins over android:theme, which wins over the app-namespace theme, so at
          // most one root-tag theme is added.
          val mergedTheme = toolsTheme ?: androidTheme ?: autoTheme
          if (mergedTheme != null) {
            themes.add(mergedTheme)
          }
        }
      }

      // Themes of the activities that use this layout.
      smartReadAction(project) {
        // smartReadAction waits until indexes are ready, which the search for activities that use
        // this layout needs.
        LayoutUsageFinder.findActivities(psiFile, module).forEach { activity ->
          themeInfoProvider.getThemeNameForActivity(activity)?.let { themes.add(it) }
        }
      }

      // Fall back to the theme of the default activity from the merged manifest.
      if (themes.isEmpty()) {
        AndroidFacet.getInstance(module)?.let {
          try {
            // await suspends on the manifest future. Any exception from it is logged and
            // swallowed, so the later fallbacks still run.
            val manifestSnapshot = MergedManifestManager.getMergedManifestSupplier(module).get().await()

            val activityWrappers = manifestSnapshot.activities.map { activity ->
              DefaultActivityLocator.ActivityWrapper.get(activity)
            }

            // A null result means no activity qualifies as the default, and this step adds
            // nothing.
            val defaultActivity = DefaultActivityLocator.computeDefaultActivity(activityWrappers)
            if (defaultActivity != null) {
              themeInfoProvider.getThemeNameForActivity(defaultActivity)?.let { themes.add(it) }
            }
          }
          catch (e: Exception) {
            LOG.warn("Failed to find themes in merged manifest", e)
          }
        }
      }

      if (themes.isEmpty()) {
        val appTheme = themeInfoProvider.appThemeName
        if (appTheme != null) {
          themes.add(appTheme)
        }
      }

      if (themes.isEmpty()) {
        themes.add(configuration.theme)
      }

      // The sorted copy orders themes by name rather than by source, so the output order is stable
      // between calls.
      return themes.toSortedSet()
    }
}
