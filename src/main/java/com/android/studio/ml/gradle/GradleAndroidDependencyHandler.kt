/*
 * Adds library dependencies, given as coordinate strings, to a Gradle Android module, and filters
 * out those the module already resolves. Each coordinate is parsed into a GradleDependencyInfo
 * that pairs the parsed Dependency with the newest version the repository manager knows. The list
 * is then narrowed to entries not yet registered whose components pass the module system's
 * compatibility analysis. Those entries are registered one by one, failures are shown in an error
 * dialog, and a project sync is requested if anything was added. Both the analysis and the
 * registration run inside synchronous, non-cancellable progress tasks, so the caller blocks until
 * they finish.
 */
package com.android.studio.ml.gradle

import com.android.ide.common.gradle.Component
import com.android.ide.common.gradle.Dependency
import com.android.ide.common.gradle.Module
import com.android.ide.common.gradle.RichVersion
import com.android.ide.common.gradle.Version
import com.android.studio.ml.AndroidDependencyHandler
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.DependencyType
import com.android.tools.idea.gradle.repositories.RepositoryUrlManager
import com.android.tools.idea.projectsystem.DependencyManagementException
import com.android.tools.idea.projectsystem.DependencyScopeType
import com.android.tools.idea.projectsystem.GradleToken
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.gradle.GradleModuleSystem
import com.android.tools.idea.projectsystem.gradle.GradleProjectSystem
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

@SuppressWarnings("UnstableApiUsage")
internal class GradleAndroidDependencyHandler : AndroidDependencyHandler<GradleProjectSystem>, GradleToken {
  override fun addDependencies(
    projectSystem: GradleProjectSystem,
    module: com.intellij.openapi.module.Module,
    dependencies: List<DependencyInfo>,
  ) {
    // Coordinates without a group and name are dropped here, and only the first entry for each
    // module is kept.
    val gradleDependencyInfos = dependencies.mapNotNull { it.toGradleDependencyInfo(projectSystem.project) }
      .distinctBy { it.module } // Ignore multiple dependencies with same module.
    val moduleSystem = projectSystem.getModuleSystem(module)
    addDependencies(module.project, moduleSystem, gradleDependencyInfos)
  }

  override fun getCompatibleDependencies(
    projectSystem: GradleProjectSystem,
    module: com.intellij.openapi.module.Module,
    dependencies: List<DependencyInfo>,
  ): List<DependencyInfo> {
    val moduleSystem = projectSystem.getModuleSystem(module)
    // An entry is kept if its coordinate cannot be parsed into a module, or if none of its three
    // module variants resolves in the main scope. substringBeforeLast strips the version, so
    // "androidx.compose.ui:ui:1.6.0" checks ui, ui-android and ui-jvm.
    return dependencies.filter { dependencyInfo ->
      val mainModule = Module.tryParse(dependencyInfo.coordinate.substringBeforeLast(":"))
        ?: return@filter true
      // Parse the relevant modules which might have already been included.
      val modules = listOf(
        mainModule,
        Module(mainModule.group, "${mainModule.name}-android"),
        Module(mainModule.group, "${mainModule.name}-jvm"))
      // Ensure that no module has been added already.
      modules.all { moduleSystem.getResolvedDependency(it, DependencyScopeType.MAIN) == null }
    }
  }

  private fun addDependencies(project: Project, moduleSystem: GradleModuleSystem, dependencies: List<GradleDependencyInfo>) {
    // Returning early here means no progress dialog or message is shown for an empty request.
    if (dependencies.isEmpty()) {
      return
    }

    val compatibleDependencies = getCompatibleDependencies(moduleSystem, dependencies, includeMissing = true)
    if (compatibleDependencies.isEmpty()) {
      Messages.showInfoMessage(
        project,
        "All dependencies already present in this module.",
        /* title= */ "Nothing To Add")
      return
    }

    val failedImports = importDependencies(moduleSystem, compatibleDependencies)
    // For example, 3 compatible entries with 1 failure gives anyAdded true, so the error dialog
    // also announces the sync.
    val anyAdded = failedImports.size < compatibleDependencies.size

    // List any failed imports in an error dialog; sync if at least one dependency was added.
    if (failedImports.isNotEmpty()) {
      val sb = StringBuilder("The following dependencies could not be added:\n")
      failedImports.forEach { (dependency, exception) ->
        sb.append("${dependency.dependency} (${exception.message})\n")
      }
      if (anyAdded) {
        sb.append("\nA sync will be still be performed to resolve the dependencies that were added successfully.")
      }
      Messages.showErrorDialog(sb.toString(), "Dependencies Failed")
    }
    if (anyAdded) {
      project.syncProject()
    }
  }

  private fun getCompatibleDependencies(
    moduleSystem: GradleModuleSystem,
    dependencies: List<GradleDependencyInfo>,
    includeMissing: Boolean,
  ): List<GradleDependencyInfo> {
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(
      {
        // An entry is missing when the build has no registered dependency for its module; entries
        // already registered are never returned.
        val missing = dependencies.filter { moduleSystem.getRegisteredDependency(it.module) == null }
        if (missing.isNotEmpty()) {
          // Entries without a latest component cannot be analyzed, so they are returned only when
          // includeMissing is set.
          val dependenciesWithoutComponents = missing.filter { it.latestKnownComponent == null }
          val components = missing.mapNotNull { it.latestKnownComponent }
          // The analysis yields valid components, keyed by component, and unresolved ones; get()
          // obtains the result inside the progress task.
          val (valid, unresolved) = moduleSystem.analyzeComponentCompatibility(components).get()
          // Each surviving module is mapped back to its first original entry, so the result lists
          // valid, then unresolved, then component-less entries.
          val validModules = valid.map { it.key.module }
          (validModules + (if (includeMissing) unresolved.mapNotNull { it.module} else listOf()))
              .map { module ->  dependencies.first { it.module == module } } + (if (includeMissing) dependenciesWithoutComponents else listOf())
        } else {
          // An empty result makes the caller show the "Nothing To Add" message.
          listOf()
        }
      },
      "Analyzing Dependency Compatibility",
      false,
      moduleSystem.module.project)
  }

  private fun importDependencies(
    moduleSystem: GradleModuleSystem,
    dependencies: List<GradleDependencyInfo>,
  ): List<Pair<GradleDependencyInfo, DependencyManagementException>> {
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(
      {
        // Best effort registration.
        val coordinatesToExceptions = mutableListOf<Pair<GradleDependencyInfo, DependencyManagementException>>()
        dependencies.forEach { dependency ->
          try {
            // The latest known component is registered when present; otherwise the dependency is
            // registered as parsed. Only DependencyManagementException is collected, and any other
            // exception stops the loop.
            dependency.latestKnownComponent
              ?.let { moduleSystem.registerDependency(it, dependency.type) }
              ?: moduleSystem.registerDependency(dependency.dependency, dependency.type)
          } catch (e: DependencyManagementException) {
            coordinatesToExceptions.add(dependency to e)
          }
        }
        coordinatesToExceptions
      },
      "Adding dependencies",
      false,
      moduleSystem.module.project)
  }

  private fun DependencyInfo.toGradleDependencyInfo(project: Project): GradleDependencyInfo? {
    // The module is null when the coordinate lacks a valid group or name, and the entry is then
    // discarded.
    val dependency = Dependency.parse(coordinate)
    // Remove entries where we don't have a valid group / name.
    val module = dependency.module ?: return null
    val component = getLatestComponent(module, project, dependency.version)
    // Maps the parser's dependency type onto the project system type of the same name.
    val compatType = when (type) {
      DependencyType.IMPLEMENTATION -> com.android.tools.idea.projectsystem.DependencyType.IMPLEMENTATION
      DependencyType.DEBUG_IMPLEMENTATION -> com.android.tools.idea.projectsystem.DependencyType.DEBUG_IMPLEMENTATION
      DependencyType.ANNOTATION_PROCESSOR -> com.android.tools.idea.projectsystem.DependencyType.ANNOTATION_PROCESSOR
    }
    return GradleDependencyInfo(module, dependency, component, compatType)
  }

  private fun getLatestComponent(module: Module, project: Project, version: RichVersion?): Component? {
    val urlManager = RepositoryUrlManager.get()
    // Asks the repository manager for the newest version by using "+". It is kept only if it is at
    // least the requested lower bound: a request for 1.5.0 with 1.4.0 as the newest gives null.
    // With no requested version, any resolved version is accepted.
    urlManager.resolveDependencyRichVersion(Dependency(module.group, module.name, RichVersion.parse("+")), project, null)
      ?.let { Version.parse(it) }
      ?.takeIf { version == null || it >= version.lowerBound }
      ?.let { return Component(module, it) }
    return null
  }

  private fun Project.syncProject() {
    // The sync is tagged as a dependency update so the project system knows why it runs.
    ProjectSystemUtil.getSyncManager(this).requestSyncProject(ProjectSystemSyncManager.SyncReason.PROJECT_DEPENDENCY_UPDATED)
  }

  /**
   * latestKnownComponent is null when no newer or equal version could be resolved. Such entries
   * skip the compatibility analysis and are registered from the dependency as parsed.
   */
  private data class GradleDependencyInfo(
    val module: Module,
    val dependency: Dependency,
    val latestKnownComponent: Component?,
    val type: com.android.tools.idea.projectsystem.DependencyType,
  )
}
