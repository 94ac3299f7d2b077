// Stands in for the Android SDK's com.android.ide.common.rendering.api.ResourceNamespace: the
// namespace of resources (the app's own "res-auto", the framework's "android").
package com.android.ide.common.rendering.api

class ResourceNamespace private constructor(val xmlNamespaceUri: String, val packageName: String?) {

  override fun toString(): String = packageName ?: "res-auto"

  /** Maps XML namespace prefixes of a file to namespace URIs. */
  fun interface Resolver {
    fun prefixToUri(namespacePrefix: String): String?

    companion object {
      @JvmField val EMPTY_RESOLVER: Resolver = Resolver { null }
    }
  }

  companion object {
    @JvmField val RES_AUTO = ResourceNamespace("http://schemas.android.com/apk/res-auto", null)
    @JvmField val ANDROID = ResourceNamespace("http://schemas.android.com/apk/res/android", "android")
    @JvmField val TOOLS = ResourceNamespace("http://schemas.android.com/tools", null)

    /** The namespace to use where namespacing is not yet supported: the app's own one. */
    @JvmStatic fun TODO(): ResourceNamespace = RES_AUTO

    @JvmStatic
    fun fromPackageName(packageName: String): ResourceNamespace =
      if (packageName == "android") ANDROID else ResourceNamespace("http://schemas.android.com/apk/res/$packageName", packageName)

    @JvmStatic
    fun fromNamespaceUri(uri: String): ResourceNamespace? =
      when {
        uri == RES_AUTO.xmlNamespaceUri -> RES_AUTO
        uri == TOOLS.xmlNamespaceUri -> TOOLS
        uri.startsWith("http://schemas.android.com/apk/res/") -> fromPackageName(uri.removePrefix("http://schemas.android.com/apk/res/"))
        else -> null
      }
  }
}
