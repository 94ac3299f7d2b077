// Stands in for the Android SDK's com.android.ide.common.gradle.Module: a Maven module
// (group and name).
package com.android.ide.common.gradle

data class Module(val group: String, val name: String) {
  override fun toString(): String = "$group:$name"

  companion object {
    /** "group:name" as a module, or null when it is not of that form. */
    @JvmStatic
    fun tryParse(text: String): Module? {
      val parts = text.split(':')
      if (parts.size != 2 || parts.any { it.isBlank() }) return null
      return Module(parts[0], parts[1])
    }
  }
}
