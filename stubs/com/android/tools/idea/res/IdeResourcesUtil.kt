// Stands in for the Android plug-in's IdeResourcesUtil: resource helpers (the types declared in
// values files, an item's source file, the default file name for a type, an XML file's namespace
// prefixes).
package com.android.tools.idea.res

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.resources.ResourceItem
import com.android.resources.ResourceType
import com.android.tools.idea.util.toVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.XmlFile
import java.util.EnumSet

object IdeResourcesUtil {
  @JvmField
  val VALUE_RESOURCE_TYPES: EnumSet<ResourceType> =
    EnumSet.of(
      ResourceType.ARRAY, ResourceType.ATTR, ResourceType.BOOL, ResourceType.COLOR, ResourceType.DIMEN,
      ResourceType.FRACTION, ResourceType.ID, ResourceType.INTEGER, ResourceType.PLURALS, ResourceType.STRING,
      ResourceType.STYLE, ResourceType.STYLEABLE,
    )

  /** Resolves the namespace prefixes declared on [file]'s root tag. */
  @JvmStatic
  fun getNamespaceResolver(file: XmlFile): ResourceNamespace.Resolver {
    val root = file.rootTag ?: return ResourceNamespace.Resolver.EMPTY_RESOLVER
    return ResourceNamespace.Resolver { prefix -> root.getNamespaceByPrefix(prefix).ifEmpty { null } }
  }

  @JvmStatic fun getSourceAsVirtualFile(item: ResourceItem): VirtualFile? = item.source?.toVirtualFile()

  /** The file a new value resource of [type] goes into by default, e.g. strings.xml. */
  @JvmStatic
  fun getDefaultResourceFileName(type: ResourceType): String? =
    when (type) {
      ResourceType.ATTR, ResourceType.STYLEABLE -> "attrs.xml"
      ResourceType.STYLE -> "styles.xml"
      ResourceType.PLURALS, ResourceType.STRING -> "strings.xml"
      ResourceType.ARRAY -> "arrays.xml"
      ResourceType.ID -> "ids.xml"
      in VALUE_RESOURCE_TYPES -> "${type.getName()}s.xml"
      else -> null
    }
}
