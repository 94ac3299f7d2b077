// Stands in for the Android SDK's com.android.ide.common.resources.ResourceResolver: follows
// resource references ("@type/name") and theme attributes ("?attr") to their values, within one
// repository, one configuration and one theme.
package com.android.ide.common.resources

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference
import com.android.ide.common.rendering.api.ResourceValue
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.ide.common.resources.configuration.FolderConfiguration
import com.android.resources.ResourceType
import com.android.resources.ResourceUrl

class ResourceResolver(
  private val repository: ResourceRepository,
  private val configuration: FolderConfiguration,
  private val themeName: String?,
) {
  private fun best(reference: ResourceReference): ResourceValue? {
    val items = repository.getResources(reference)
    return (items.firstOrNull { it.configuration == configuration } ?: items.firstOrNull { it.configuration.isDefault })
      ?.resourceValue
  }

  private fun style(name: String?): StyleResourceValue? {
    val url = name?.let { ResourceUrl.parse(if (it.startsWith("@")) it else "@style/$it") } ?: return null
    return best(ResourceReference(ResourceNamespace.RES_AUTO, ResourceType.STYLE, url.name)) as? StyleResourceValue
  }

  /** The parent of a style: its explicit parent, else the name before the last '.'. */
  private fun parentOf(style: StyleResourceValue): StyleResourceValue? =
    style(style.parentStyleName ?: style.name.substringBeforeLast('.', "").ifEmpty { null })

  /** The value of [reference] (an attribute) set by the theme or one of its parents. */
  fun findItemInTheme(reference: ResourceReference): ResourceValue? {
    var current = style(themeName)
    val seen = mutableSetOf<String>()
    while (current != null && seen.add(current.name)) {
      val value = current.items[reference.name] ?: current.items["android:${reference.name}"]
      if (value != null) return ResourceValue(reference, value)
      current = parentOf(current)
    }
    return null
  }

  /** [value] with references and theme attributes followed until a literal (or a dead end). */
  fun resolveResValue(value: ResourceValue?): ResourceValue? {
    var current = value ?: return null
    repeat(20) {
      val text = current.value ?: return current
      val url = ResourceUrl.parse(text) ?: return current
      val reference = url.resolve(ResourceNamespace.RES_AUTO, ResourceNamespace.Resolver.EMPTY_RESOLVER) ?: return current
      current = (if (url.isTheme) findItemInTheme(reference) else best(reference)) ?: return null
    }
    return current
  }

  /** Whether [style] is a theme: it or one of its parents is named Theme or Theme.*. */
  fun isTheme(style: StyleResourceValue, cache: MutableMap<ResourceValue, Boolean>?): Boolean {
    var current: StyleResourceValue? = style
    val seen = mutableSetOf<String>()
    while (current != null && seen.add(current.name)) {
      if (current.name == "Theme" || current.name.startsWith("Theme.")) return true
      val parentName = current.parentStyleName?.substringAfterLast('/')
      if (parentName != null && (parentName == "Theme" || parentName.startsWith("Theme.") || parentName.contains(":Theme"))) return true
      current = parentOf(current)
    }
    return false
  }
}
