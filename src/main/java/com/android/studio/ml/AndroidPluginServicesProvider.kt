/*
 * Implements AndroidPluginServices on top of the Android Studio project system, the Maven class
 * registry, the module resource repository and the SDK registry. Module queries go to
 * LinkedAndroidModuleUtils or the module system. Dependency calls go to the one
 * AndroidDependencyHandler extension that applies to the project system. Import lookups use the
 * Maven class registry only when it is already available; loadImportData loads it. Resource
 * snippets pass from addResourceFile(project) to addResourceFile(module) to tryAddResourceFile,
 * which either merges a values fragment into an existing default-configuration file or writes a
 * new numbered file, then opens the result in an editor.
 */
package com.android.studio.ml

import com.android.SdkConstants.DOT_XML
import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.resources.ResourceFolderType
import com.android.resources.ResourceType
import com.android.studio.ml.bot.getCurrentModule
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.util.selectModule
import com.android.tools.idea.imports.FunctionSpecifier
import com.android.tools.idea.imports.MavenClassRegistryManager
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.SourceProviderManager
import com.android.tools.idea.res.IdeResourcesUtil
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.android.tools.idea.sdk.AndroidSdks
import com.android.tools.idea.util.toVirtualFile
import com.android.utils.XmlUtils
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import org.jetbrains.android.facet.AndroidFacet
import org.w3c.dom.Document
import org.w3c.dom.Node

class AndroidPluginServicesProvider : AndroidPluginServices {
    /**
     * A module counts as Android exactly when it has an AndroidFacet; addResourceFile uses this to
     * choose its target module.
     */
    override val isAndroidModuleFilter = { module: Module ->
        AndroidFacet.getInstance(module) != null
    }

    override fun getContentModules(project: Project): Collection<Module> {
        val utils = LinkedAndroidModuleUtils.current()
        return ModuleManager.getInstance(project)
            .modules
            .asSequence()
            .filter {
                // Keeps only holder modules, and of those drops any whose external project path
                // equals the root project path, so a holder at the build root is excluded; a null
                // path is kept.
                if (utils.isHolderModule(it)) {
                    val modulePath = ExternalSystemApiUtil.getExternalProjectPath(it)
                    modulePath == null || modulePath != ExternalSystemApiUtil.getExternalRootProjectPath(it)
                } else {
                    false
                }
            }
            .toList()
    }

    override fun getLinkedModules(module: Module): Collection<Module> {
        val utils = LinkedAndroidModuleUtils.current()
        return utils.getAllLinkedModules(module)
    }

    override fun getUnitTestModule(module: Module): Module? {
        val utils = LinkedAndroidModuleUtils.current()
        return utils.getUnitTestModule(module)
    }

    override fun getInstrumentationModule(module: Module): Module? {
        val utils = LinkedAndroidModuleUtils.current()
        return utils.getAndroidTestModule(module)
    }

    override fun getPackage(module: Module): String? {
        return ProjectSystemUtil.getModuleSystem(module).packageName
    }

    override fun addDependencies(module: Module, dependencies: List<DependencyInfo>) {
        val project = module.project
        val projectSystem = ProjectSystemUtil.getProjectSystem(project)
        // singleOrNull gives null both when no handler applies and when several do, and in either
        // case nothing is added.
        val dependencyHandler =
            (AndroidDependencyHandler.EP_NAME.extensionList.singleOrNull {
                    it.isApplicable(projectSystem)
                }
                ?: return)

        dependencyHandler.addDependencies(projectSystem, module, dependencies)
    }

    override fun getCompatibleDependencies(
        module: Module,
        dependencies: List<DependencyInfo>,
    ): List<DependencyInfo> {
        val project = module.project
        val projectSystem = ProjectSystemUtil.getProjectSystem(project)
        // As in addDependencies, zero or several applicable handlers give an empty list rather
        // than an error.
        val dependencyHandler =
            (AndroidDependencyHandler.EP_NAME.extensionList.singleOrNull {
                    it.isApplicable(projectSystem)
                }
                ?: return emptyList<DependencyInfo>())

        return dependencyHandler.getCompatibleDependencies(projectSystem, module, dependencies)
    }

    override fun isPackageIndexed(packageName: String): Boolean {
        // tryGetMavenClassRegistry does not load the registry, so this is false until a load such
        // as loadImportData has completed.
        val registry = MavenClassRegistryManager.getInstance().tryGetMavenClassRegistry()
        return registry?.isPackageIndexed(packageName) ?: false
    }

    override suspend fun loadImportData() {
        // Called only for its loading effect; the returned registry is discarded.
        MavenClassRegistryManager.getInstance().getMavenClassRegistry()
    }

    override fun getImportData(name: String): List<ImportData> {
        val registry =
            MavenClassRegistryManager.getInstance().tryGetMavenClassRegistry() ?: return emptyList()

        val functionSpecifier = FunctionSpecifier(name, null)
        // The name is looked up as a class first; only a null result falls back to a
        // FunctionSpecifier built from the same name with a null second argument.
        val importData =
            registry.findImportDataByClassName(name)
                ?: registry.findImportDataByFunctionSpecifier(functionSpecifier)
        return importData?.map { ImportData(it.importedItemFqName,
            it.importedItemPackageName, it.artifact, it.version) } ?: emptyList()
    }

    override fun addManifestFragment(
        project: Project,
        manifest: PsiFile,
        fragment: String,
    ) {
        // The cast throws if the given manifest is not an XmlFile.
        XmlFragmentMerger.mergeManifestFragment(project, manifest as XmlFile, fragment)
    }

    override fun getCurrentVersions(project: Project, artifact: String): String? {
        return VersionLookup(project).lookupVersions(artifact)
    }

    override fun getPrimaryManifest(module: Module): PsiFile? {
        return XmlFragmentMerger.findManifest(module) as PsiFile?
    }

    override fun getResourceFolderType(file: VirtualFile?): String? {
        if (file == null) {
            return null
        }
        // For a file the parent directory names the type, e.g. res/values-fr/strings.xml gives
        // "values-fr", which ResourceFolderType maps to VALUES, returned as "VALUES"; unknown
        // folder names give null.
        val dir = if (VirtualFileUtil.isFile(file)) {
            file.parent
        } else file
        return dir?.name?.let { ResourceFolderType.getFolderType(it)?.name }
    }

    override fun getResourceFolderType(fragment: String): String? {
        // A bare snippet is first expanded to a full document so the folder type can be guessed
        // from its root.
        val fullFragment = XmlFragmentMerger.inferFullFragment(fragment)
        return XmlFragmentMerger.guessResourceFolderType(fullFragment)?.name
    }

    override fun addResourceFile(
        project: Project,
        fragment: String,
        merge: Boolean
    ): VirtualFile? {
        // The current Android module is preferred, then the only Android content module, then
        // whatever selectModule returns; if that is null no file is added.
        val module = project.getCurrentModule(moduleFilter = isAndroidModuleFilter)
            ?: (getContentModules(project).singleOrNull { isAndroidModuleFilter(it) }
                ?: selectModule(project)
                ?: return null)
        return addResourceFile(module = module, fragment = fragment, merge = merge)
    }

    override fun addResourceFile(
        module: Module,
        fragment: String,
        merge: Boolean
    ): VirtualFile? {
        val (file, error) = tryAddResourceFile(module, fragment, merge)
        // Failures are shown in a modal error dialog, and the returned file is then null.
        if (error != null) {
            Messages.showErrorDialog(error, "Adding Resources Failed")
        }
        return file
    }

    /**
     * Uses the first element child of the root, skipping text and comment nodes; e.g. <resources>
     * followed by whitespace and <string name="a"> gives STRING. It returns null if the root has
     * no element child.
     */
    private fun getResourceType(document: Document): ResourceType? {
        document.documentElement?.let { elem ->
            var curr = elem.firstChild
            while (curr != null) {
                if (curr.nodeType == Node.ELEMENT_NODE) {
                    return ResourceType.fromXmlTag(curr)
                }
                curr = curr.nextSibling
            }
        }

        return null
    }

    private fun tryAddResourceFile(
        module: Module,
        fragment: String,
        merge: Boolean
    ): Pair<VirtualFile?, String?> {
        val project = module.project
        val facet = AndroidFacet.getInstance(module) ?:
            return Pair(null, "The module is not an Android module")

        // A fragment that is not well-formed stops here before any file is touched.
        val xmlFragment = XmlFragmentMerger.cleanupXmlFragment(project, fragment) ?: return Pair(
            null,
            "Could not add/merge XML fragment; the XML is not well-formed."
        )
        val folderType = XmlFragmentMerger.guessResourceFolderType(xmlFragment) ?: return Pair(
            null,
            "Could not infer a folder type to use for this XML snippet"
        )

        // The document is parsed namespace-aware; a parse failure leaves resourceType null, which
        // skips merging and takes the new-file path.
        val document = XmlUtils.parseDocumentSilently(xmlFragment, true)
        val resourceType = document?.let { getResourceType(it) }
        // Merging happens only for values fragments whose item type is known; every other case
        // falls through and creates a new file.
        if (merge && folderType == ResourceFolderType.VALUES && resourceType != null) {
            val resources = StudioResourceRepositoryManager.getModuleResources(facet);
            val typeMap =
                resources.getResources(ResourceNamespace.TODO(), resourceType)
            // The first item in the default configuration decides the target file; if its source
            // has no virtual file, no other item is tried.
            var resourceFile = typeMap.values().firstOrNull { it.configuration.isDefault }?.
                source?.toVirtualFile()
            if (resourceFile == null) {
                // e.g. if arrays.xml is not present, fall back to looking for a strings.xml
                // file instead
                resourceFile = when(resourceType) {
                    // E.g. a string-array fragment in a module with no default array goes into the
                    // file holding the first default string.
                    ResourceType.PLURALS, ResourceType.ARRAY -> {
                        val strings = resources.getResources(
                            ResourceNamespace.TODO(),
                            ResourceType.STRING
                        )
                        strings.values().firstOrNull { it.configuration.isDefault }?.source?.
                            toVirtualFile()
                    }
                    ResourceType.ATTR -> {
                        val styles = resources.getResources(
                            ResourceNamespace.TODO(),
                            ResourceType.STYLE
                        )
                        styles.values().firstOrNull { it.configuration.isDefault }?.source?.
                            toVirtualFile()
                    }
                    else -> null
                }
            }
            if (resourceFile != null) {
                // The whole file text is merged, and the result is compared with the old text
                // below.
                val prevTargetXml = VfsUtil.loadText(resourceFile)
                val newTargetXml = try {
                    XmlFragmentMerger.mergeValueResources(
                        project, prevTargetXml,
                        xmlFragment
                    )
                } catch (e: Exception) {
                    // A merge failure returns the exception message, or the exception text when
                    // there is no message, and leaves the target file untouched.
                    return Pair(null, e.message ?: e.toString())
                }

                // An unchanged merge writes nothing and opens no editor, but the file is still
                // returned as a success.
                if (newTargetXml != prevTargetXml) {
                    WriteCommandAction.runWriteCommandAction(project, Runnable {
                        VfsUtil.saveText(resourceFile, newTargetXml)

                        // Open the file and if applicable jump to the difference
                        // Determine position
                        var offset = 0
                        // offset ends at the length of the common prefix, e.g. "abcX" against
                        // "abcYZ" stops at 3, so the caret lands on the first changed character.
                        while (offset < prevTargetXml.length &&
                            offset < newTargetXml.length &&
                            prevTargetXml[offset] == newTargetXml[offset]
                        ) {
                            offset++
                        }
                        val navigatable =
                            OpenFileDescriptor(project, resourceFile, offset)
                        navigatable.navigate(true /*focus editor*/)
                    })
                }

                return Pair(resourceFile, null)
            }
        }

        // Else create a new resource file
        val resources = SourceProviderManager.getInstance(facet).sources.resDirectories
        // Only the first resource directory of the module's sources is used.
        val resDirectory = resources.firstOrNull() ?: return Pair(null, "The module does not have a resource folder")
        var newFile: VirtualFile? = null
        WriteCommandAction.runWriteCommandAction(project) {
            val resourceFolder = VirtualFileUtil.findOrCreateDirectory(
                resDirectory,
                folderType.name
            )
            // Without a known item type, "strings" is used when the raw fragment contains
            // "<string", and otherwise the folder type's enum name is used.
            val base = if (resourceType != null) {
                IdeResourcesUtil.getDefaultResourceFileName(resourceType)?.removeSuffix(".xml")
            } else if (fragment.contains("<string")) "strings" else folderType.name
            // The suffix starts empty and then counts up from 2, e.g. with strings.xml and
            // strings2.xml present the new file is strings3.xml.
            var next = 1
            while (true) {
                val fileName = base + (if (next == 1) "" else next) + DOT_XML
                val existing = resourceFolder.findChild(fileName)
                if (existing == null) {
                    val file = resourceFolder.createChildData(this, fileName)
                    newFile = file
                    // The cleaned fragment, not the raw input, is what gets saved.
                    VfsUtil.saveText(file, xmlFragment)

                    val navigatable = OpenFileDescriptor(
                        project, file
                    )
                    navigatable.navigate(true /*focus editor*/)

                    break
                }
                next++
            }
        }

        // newFile is set inside the write command, so it stays null if that block did not create a
        // file.
        return Pair(newFile, null)
    }

    override fun isInAndroidSdk(element: PsiElement): Boolean {
        val t = AndroidSdks.getInstance()
        return t.isInAndroidSdk(element)
    }

    override fun usesAndroidx(module: Module): Boolean {
        return ProjectSystemUtil.getModuleSystem(module).useAndroidX
    }

    override fun usesCompose(module: Module): Boolean {
        return ProjectSystemUtil.getModuleSystem(module).usesCompose
    }
}
