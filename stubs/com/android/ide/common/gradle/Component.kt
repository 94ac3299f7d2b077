// Stands in for the Android SDK's com.android.ide.common.gradle.Component: a module at one
// version.
package com.android.ide.common.gradle

data class Component(val module: Module, val version: Version) {
  override fun toString(): String = "$module:$version"
}
