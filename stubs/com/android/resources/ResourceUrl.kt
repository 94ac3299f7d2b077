// Stands in for the Android SDK's com.android.resources.ResourceUrl: a resource reference as
// written in XML, "@[+][package:]type/name" or "?[package:][type/]name".
package com.android.resources

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference

class ResourceUrl private constructor(
  val type: ResourceType,
  val name: String,
  val namespace: String?,
  val isTheme: Boolean,
) {
  /** The reference this URL names, with [contextNamespace] for no prefix; null for an unknown prefix. */
  fun resolve(contextNamespace: ResourceNamespace, resolver: ResourceNamespace.Resolver): ResourceReference? {
    val ns =
      when (namespace) {
        null -> contextNamespace
        "android" -> ResourceNamespace.ANDROID
        else -> resolver.prefixToUri(namespace)?.let { ResourceNamespace.fromNamespaceUri(it) } ?: ResourceNamespace.fromPackageName(namespace)
      }
    return ResourceReference(ns, type, name)
  }

  override fun toString(): String =
    (if (isTheme) "?" else "@") + (namespace?.let { "$it:" } ?: "") + (if (isTheme && type == ResourceType.ATTR) "" else "${type.getName()}/") + name

  companion object {
    /** The URL written as [text], or null when it is not a resource reference. */
    @JvmStatic
    fun parse(text: String): ResourceUrl? {
      val s = text.trim()
      if (s.length < 2 || (s[0] != '@' && s[0] != '?')) return null
      val isTheme = s[0] == '?'
      var rest = s.substring(1).removePrefix("+")
      val slash = rest.indexOf('/')
      val typePart = if (slash >= 0) rest.substring(0, slash) else null
      val namePart = if (slash >= 0) rest.substring(slash + 1) else rest
      var namespace: String? = null
      var typeName = typePart
      if (typePart != null && typePart.contains(':')) {
        namespace = typePart.substringBefore(':')
        typeName = typePart.substringAfter(':')
      }
      var name = namePart
      if (typePart == null && name.contains(':')) {
        namespace = name.substringBefore(':')
        name = name.substringAfter(':')
      }
      if (name.isEmpty()) return null
      val type =
        when {
          typeName == null -> if (isTheme) ResourceType.ATTR else return null
          else -> ResourceType.fromClassName(typeName) ?: return null
        }
      return ResourceUrl(type, name, namespace, isTheme)
    }
  }
}
