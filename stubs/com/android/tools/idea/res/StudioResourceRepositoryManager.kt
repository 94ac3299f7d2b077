// Stands in for the Android plug-in's StudioResourceRepositoryManager: the resources of an Android
// module, read from its res folders: each values*/ file's elements, and each file of the other
// folders (named after the file).
package com.android.tools.idea.res

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference
import com.android.ide.common.rendering.api.ResourceValue
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.ide.common.resources.ResourceItem
import com.android.ide.common.resources.ResourceRepository
import com.android.ide.common.resources.configuration.FolderConfiguration
import com.android.resources.ResourceFolderType
import com.android.resources.ResourceType
import com.android.tools.idea.projectsystem.SourceProviderManager
import com.android.utils.XmlUtils
import com.intellij.openapi.module.Module
import java.io.File
import org.jetbrains.android.facet.AndroidFacet
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Rebuilds the module's resources from disk on every read of appResources, walking each res folder
 * and its files in name order; getInstance makes a new manager on each call, unlike Android
 * Studio, which keeps one cached, incrementally updated repository per module.
 */
class StudioResourceRepositoryManager private constructor(private val facet: AndroidFacet) {
  /**
   * Always RES_AUTO in this stub, unlike Android Studio, which gives a package namespace when the
   * module uses resource namespacing.
   */
  val namespace: ResourceNamespace
    get() = ResourceNamespace.RES_AUTO

  /** The module's own resources (the stand-in has no libraries, so app = module resources). */
  val appResources: ResourceRepository
    get() = ResourceRepository(readResources())

  private fun readResources(): List<ResourceItem> {
    val items = mutableListOf<ResourceItem>()
    for (resDir in SourceProviderManager.getInstance(facet).sources.resDirectories) {
      for (folder in File(resDir.path).listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }) {
        val folderType = ResourceFolderType.getFolderType(folder.name) ?: continue
        val config = FolderConfiguration.getConfigForFolder(folder.name)
        for (file in folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }) {
          if (folderType == ResourceFolderType.VALUES) {
            readValuesFile(file, config, items)
          } else {
            val type = ResourceType.fromClassName(folderType.folderName) ?: continue
            val reference = ResourceReference(namespace, type, file.name.substringBefore('.'))
            items += ResourceItem(reference, config, file, ResourceValue(reference, file.path))
          }
        }
      }
    }
    return items
  }

  private fun readValuesFile(file: File, config: FolderConfiguration, items: MutableList<ResourceItem>) {
    if (!file.name.endsWith(".xml")) return
    val document = XmlUtils.parseDocumentSilently(file.readText(), true) ?: return
    val children = document.documentElement?.childNodes ?: return
    for (i in 0 until children.length) {
      val node = children.item(i)
      if (node.nodeType != Node.ELEMENT_NODE) continue
      val element = node as Element
      val type = ResourceType.fromXmlTag(element) ?: continue
      val name = element.getAttribute("name").takeIf { it.isNotEmpty() } ?: continue
      val reference = ResourceReference(namespace, type, name)
      val value =
        if (type == ResourceType.STYLE) {
          val styleItems = mutableMapOf<String, String>()
          val styleChildren = element.getElementsByTagName("item")
          for (j in 0 until styleChildren.length) {
            val item = styleChildren.item(j) as Element
            styleItems[item.getAttribute("name")] = item.textContent.trim()
          }
          StyleResourceValue(reference, element.getAttribute("parent").takeIf { it.isNotEmpty() }, styleItems)
        } else {
          ResourceValue(reference, element.textContent.trim())
        }
      items += ResourceItem(reference, config, file, value)
    }
  }

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): StudioResourceRepositoryManager = StudioResourceRepositoryManager(facet)

    /** The manager of [module], or null when it is not an Android module. */
    @JvmStatic fun getInstance(module: Module): StudioResourceRepositoryManager? = AndroidFacet.getInstance(module)?.let(::getInstance)

    @JvmStatic fun getModuleResources(facet: AndroidFacet): ResourceRepository = getInstance(facet).appResources
  }
}
