// Stands in for the Android SDK's com.android.ide.common.gradle.Dependency: a dependency
// notation "group:name[:version]".
package com.android.ide.common.gradle

data class Dependency(val group: String?, val name: String, val version: RichVersion? = null) {
  val module: Module?
    get() = group?.takeIf { it.isNotBlank() }?.let { Module(it, name) }

  override fun toString(): String = listOfNotNull(group, name, version?.toString()).joinToString(":")

  companion object {
    @JvmStatic
    fun parse(notation: String): Dependency {
      val parts = notation.trim().split(':')
      // Every part past the second joins the version; the SDK class splits out the classifier and
      // the extension instead.
      return when (parts.size) {
        1 -> Dependency(null, parts[0])
        2 -> Dependency(parts[0], parts[1])
        else -> Dependency(parts[0], parts[1], RichVersion.parse(parts.drop(2).joinToString(":")))
      }
    }
  }
}
