// Stands in for the Android plug-in's GradleModuleSystem: a Gradle module's dependencies, read
// from and written to the `dependencies { }` block of its build script as plain text
// (`implementation("group:name:version")`).
package com.android.tools.idea.projectsystem.gradle

import com.android.ide.common.gradle.Component
import com.android.ide.common.gradle.Dependency
import com.android.ide.common.gradle.Module as GradleModule
import com.android.ide.common.gradle.Version
import com.android.tools.idea.projectsystem.AndroidModuleSystem
import com.android.tools.idea.projectsystem.DependencyManagementException
import com.android.tools.idea.projectsystem.DependencyScopeType
import com.android.tools.idea.projectsystem.DependencyType
import com.intellij.openapi.module.Module
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class GradleModuleSystem(module: Module) : AndroidModuleSystem(module) {
  private val dependencyPattern =
    Regex("""\b(implementation|api|debugImplementation|annotationProcessor|testImplementation|androidTestImplementation|kapt|ksp)\s*\(?\s*["']([^"':]+):([^"':]+)(?::([^"']+))?["']""")

  private fun declared(): List<Pair<String, Dependency>> {
    val text = buildFile?.readText() ?: return emptyList()
    return dependencyPattern.findAll(text).map { m ->
      val version = m.groupValues[4].takeIf { it.isNotEmpty() }
      m.groupValues[1] to Dependency.parse(listOfNotNull(m.groupValues[2], m.groupValues[3], version).joinToString(":"))
    }.toList()
  }

  /** The dependency on [module] the build script declares, in any configuration. */
  fun getRegisteredDependency(module: GradleModule): Dependency? = declared().map { it.second }.firstOrNull { it.module == module }

  /** The declared dependency on [module] in [scope] as a component, if it names a version. */
  fun getResolvedDependency(module: GradleModule, scope: DependencyScopeType): Component? {
    val configurations =
      when (scope) {
        DependencyScopeType.MAIN -> setOf("implementation", "api", "debugImplementation", "annotationProcessor", "kapt", "ksp")
        DependencyScopeType.UNIT_TEST -> setOf("testImplementation")
        DependencyScopeType.ANDROID_TEST -> setOf("androidTestImplementation")
      }
    val dependency = declared().firstOrNull { it.first in configurations && it.second.module == module }?.second ?: return null
    return Component(module, dependency.version?.lowerBound ?: Version.parse("0"))
  }

  /**
   * Splits [components] into those that can be added (each mapped to itself: the stand-in has no
   * version resolution to pick another) and those that cannot; none cannot here.
   */
  fun analyzeComponentCompatibility(components: List<Component>): Future<Pair<Map<Component, Component>, List<Component>>> =
    CompletableFuture.completedFuture(components.associateWith { it } to emptyList())

  fun registerDependency(component: Component, type: DependencyType) = addLine(type, "${component.module}:${component.version}")

  fun registerDependency(dependency: Dependency, type: DependencyType) = addLine(type, dependency.toString())

  private fun addLine(type: DependencyType, notation: String) {
    val file = buildFile ?: throw DependencyManagementException("No build script in module ${module.name}", DependencyManagementException.ErrorCodes.MALFORMED_PROJECT)
    val text = file.readText()
    val line = "    ${type.gradleName}(\"$notation\")"
    val block = Regex("""(?m)^dependencies\s*\{""").find(text)
    file.writeText(
      if (block != null) text.substring(0, block.range.last + 1) + "\n" + line + text.substring(block.range.last + 1)
      else text.trimEnd() + "\n\ndependencies {\n$line\n}\n"
    )
  }
}
