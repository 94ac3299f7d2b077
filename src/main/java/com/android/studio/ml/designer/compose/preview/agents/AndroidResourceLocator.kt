/*
 * Collects, for the Android module that owns a given layout XML file, the paths of its manifest
 * files and the source files of its app resources, grouped by type. The single entry point,
 * locate, walks from the file path to a virtual file, then to its module and Android facet, and
 * returns an Error at the first link it cannot resolve. It then reads the app resource repository
 * once per supported type. For styles, it uses the layout's own configuration resolver to separate
 * themes from plain styles. The grouped sets are returned in a Success, keyed by plural type
 * names.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.resources.ResourceType
import com.android.studio.ml.designer.compose.preview.agents.tools.ResourceItemData
import com.android.tools.idea.configurations.ConfigurationManager
import com.android.tools.idea.projectsystem.SourceProviderManager
import com.android.tools.idea.res.IdeResourcesUtil
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.android.tools.idea.util.androidFacet
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import java.io.File
import java.util.EnumMap
import java.util.EnumSet

object AndroidResourceLocator {
    /**
     * Starts from the value resource types, adds the listed file-based types, and removes ID, so
     * IDs are never queried.
     */
    private val SUPPORTED_RESOURCE_TYPES: EnumSet<ResourceType> =
        EnumSet.copyOf(IdeResourcesUtil.VALUE_RESOURCE_TYPES).apply {
            addAll(
                EnumSet.of(
                    ResourceType.ANIM,
                    ResourceType.ANIMATOR,
                    ResourceType.INTERPOLATOR,
                    ResourceType.MENU,
                    ResourceType.MIPMAP,
                    ResourceType.RAW,
                    ResourceType.XML,
                    ResourceType.FONT,
                )
            )
            remove(ResourceType.ID)
        }

    /**
     * Being sealed lets callers handle Success and Error with an exhaustive when.
     */
    sealed class LocatorResult {
        data class Success(
            val manifestFiles: List<String>,
            val resources: Map<String, Set<ResourceItemData>>,
        ) : LocatorResult()

        data class Error(val message: String) : LocatorResult()
    }

    fun locate(project: Project, layoutXmlPath: String): LocatorResult {
        // 1. Locate layout and Android Facet dependencies
        val layoutVirtualFile =
            VfsUtil.findFileByIoFile(File(layoutXmlPath), false)
                ?: return LocatorResult.Error("Failed to find VirtualFile for layout path: $layoutXmlPath")

        val module = ModuleUtilCore.findModuleForFile(layoutVirtualFile, project)
            ?: return LocatorResult.Error("Failed to find Module for layout file: $layoutXmlPath")

        val facet = module.androidFacet
            ?: return LocatorResult.Error("Module is not an Android module (missing AndroidFacet).")

        val manifestFiles = SourceProviderManager.getInstance(facet)
            .sources
            .manifestFiles
            .map { it.path }

        // 2. Resolve current resource configurations
        val configManager = ConfigurationManager.getOrCreateInstance(module)
        // The resolver comes from this layout file's configuration, so the theme check below
        // reflects that configuration rather than a module-wide default.
        val resourceResolver = configManager.getConfiguration(layoutVirtualFile).resourceResolver

        // 3. Read Resources
        val repository = StudioResourceRepositoryManager.getInstance(facet).appResources

        val themes = mutableSetOf<ResourceItemData>()
        val styles = mutableSetOf<ResourceItemData>() // non-theme styles
        val resourceResultMap = EnumMap<ResourceType, MutableSet<ResourceItemData>>(ResourceType::class.java)

        for (resourceType in SUPPORTED_RESOURCE_TYPES) {
            // Only items in the RES_AUTO namespace are read; resources under any other namespace
            // are not collected.
            val itemsMap = repository.getResources(ResourceNamespace.RES_AUTO, resourceType)
            for (item in itemsMap.values()) {
                // Items with no backing virtual file are skipped, so they never appear in any
                // group.
                val sourceFile = IdeResourcesUtil.getSourceAsVirtualFile(item) ?: continue
                val resourceData = ResourceItemData(
                    path = sourceFile.path,
                    libraryName = item.libraryName,
                )

                when (resourceType) {
                    ResourceType.STYLE -> {
                        val resourceValue = item.resourceValue
                        val styleValue = resourceValue as? StyleResourceValue
                        // A style counts as a theme only when its value is a StyleResourceValue
                        // and the resolver confirms it; every other style item, including one
                        // whose value is not a StyleResourceValue, goes to styles.
                        if (styleValue != null && resourceResolver.isTheme(styleValue, null)) {
                            themes.add(resourceData)
                        } else {
                            styles.add(resourceData)
                        }
                    }
                    else -> {
                        // Sets are created lazily, so a type gets an entry only once one of its
                        // items has a source file.
                        resourceResultMap.getOrPut(resourceType) { mutableSetOf() }.add(resourceData)
                    }
                }
            }
        }

        // 4. Consolidate all locations into a single structured map
        val resultResources = mutableMapOf<String, Set<ResourceItemData>>()
        // The themes and styles keys are always present, even when empty; every other type gets a
        // key only when it collected at least one item.
        resultResources["themes"] = themes
        resultResources["styles"] = styles
        for ((resourceType, items) in resourceResultMap) {
            if (items.isNotEmpty()) {
                val name = resourceType.getName()
                // The key is the type name, pluralised unless it already ends in "s"; for example,
                // "string" becomes "strings".
                val typeKey = if (name.endsWith("s")) name else "${name}s"
                resultResources[typeKey] = items
            }
        }

        return LocatorResult.Success(
            manifestFiles = manifestFiles,
            resources = resultResources,
        )
    }
}
