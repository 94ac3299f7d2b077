// Stand-in for the IntelliJ Platform's org.jetbrains.jps.model.module.JpsModuleSourceRootType: a kind of
// source root (sources, tests, resources).
package org.jetbrains.jps.model.module

open class JpsModuleSourceRootType<P>(val name: String) {
  override fun toString(): String = name
}
