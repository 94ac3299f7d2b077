package com.android.studio.ml

import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.tools.idea.imports.LibraryImportData
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** A library's importable name, as the Android plug-in's class registry knows it. */
typealias ImportData = LibraryImportData

/**
 * What the assistant asks of the Android plug-in (modules, manifests, resources, dependencies, imports). Only
 * present where the Android plug-in is: registered as an application service in plugin.xml.
 */
interface AndroidPluginServices {
  val isAndroidModuleFilter: (Module) -> Boolean

  fun getContentModules(project: Project): Collection<Module>

  fun getLinkedModules(module: Module): Collection<Module>

  fun getUnitTestModule(module: Module): Module?

  fun getInstrumentationModule(module: Module): Module?

  fun getPackage(module: Module): String?

  fun addDependencies(module: Module, dependencies: List<DependencyInfo>)

  fun getCompatibleDependencies(module: Module, dependencies: List<DependencyInfo>): List<DependencyInfo>

  fun isPackageIndexed(packageName: String): Boolean

  suspend fun loadImportData()

  fun getImportData(name: String): List<ImportData>

  fun addManifestFragment(project: Project, manifest: PsiFile, fragment: String)

  fun getCurrentVersions(project: Project, artifact: String): String?

  fun getPrimaryManifest(module: Module): PsiFile?

  fun getResourceFolderType(file: VirtualFile?): String?

  fun getResourceFolderType(fragment: String): String?

  fun addResourceFile(project: Project, fragment: String, merge: Boolean): VirtualFile?

  fun addResourceFile(module: Module, fragment: String, merge: Boolean): VirtualFile?

  fun isInAndroidSdk(element: PsiElement): Boolean

  fun usesAndroidx(module: Module): Boolean

  fun usesCompose(module: Module): Boolean

  companion object {
    /** The Android plug-in's services, or null where the Android plug-in is not installed. */
    @JvmStatic
    fun current(): AndroidPluginServices? =
      ApplicationManager.getApplication()?.getServiceIfCreated(AndroidPluginServices::class.java)
        ?: runCatching { ApplicationManager.getApplication()?.getService(AndroidPluginServices::class.java) }.getOrNull()
  }
}
