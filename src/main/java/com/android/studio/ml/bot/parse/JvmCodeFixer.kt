package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.ImportData
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiShortNamesCache

/**
 * Fixes Kotlin code put into a file: the classes it names that the file neither declares nor imports get
 * imports, from the project's classes or (through the Android plug-in) the libraries' classes; the libraries
 * that such imports need are the fix's dependencies.
 */
class JvmCodeFixer : CodeFixer {
  override val language: MimeType = MimeType.KOTLIN

  /** A class a reference may name: project classes ([priority] 0) before library classes (1). */
  data class QualificationEntry(val priority: Int, val importData: ImportData)

  override suspend fun fixUp(
    project: Project,
    file: SmartPsiElementPointer<out PsiElement>,
    elements: List<SmartPsiElementPointer<out PsiElement>>,
  ): CodeFixer.FixResult? {
    val psiFile = readAction { file.element?.let { it as? PsiFile ?: it.containingFile } } ?: return null
    return fixUpQualifications(project, SmartPointerManager.getInstance(project).createSmartPsiElementPointer(psiFile), elements)
  }

  /**
   * The unresolved class references in [elements] (one per name) with the classes each may name; the packages the
   * file already uses (its own and its imports'); and the imports added so far (none yet).
   */
  fun getQualificationsAndPackages(
    project: Project,
    file: PsiFile,
    elements: List<SmartPsiElementPointer<out PsiElement>>,
  ): Triple<Map<SmartPsiElementPointer<out PsiElement>, List<QualificationEntry>>, Set<String>, MutableList<String>> {
    val imports = IMPORT.findAll(file.text).map { it.groupValues[1] }.toList()
    val packages = imports.map { if (it.endsWith(".*")) it.removeSuffix(".*") else it.substringBeforeLast('.', "") }.toMutableSet()
    val ownPackage = PACKAGE.find(file.text)?.groupValues?.get(1) ?: ""
    packages += ownPackage
    val wholePackages = imports.filter { it.endsWith(".*") }.map { it.removeSuffix(".*") }.toSet() + ownPackage
    val known = imports.map { it.substringAfterLast('.') }.toSet()
    val pointers = SmartPointerManager.getInstance(project)
    val qualifications = LinkedHashMap<SmartPsiElementPointer<out PsiElement>, List<QualificationEntry>>()
    val seen = mutableSetOf<String>()
    for (pointer in elements) {
      val range = pointer.range ?: continue
      for (leaf in leaves(file).filter { range.contains(it.textRange) }) {
        val name = leaf.text
        // Names the file declares, imports or has in its own package need no import, nor names it sees without one.
        if (!CLASS_NAME.matches(name) || name in known || !seen.add(name) || leaf.reference?.resolve()?.let { seenWithoutImport(project, it, wholePackages) } == true) continue
        val options = projectClasses(project, name) + libraryClasses(name)
        if (options.isNotEmpty() && options.none { it.importData.importedItemPackageName == ownPackage }) qualifications[pointers.createSmartPsiElementPointer(leaf)] = options
      }
    }
    return Triple(qualifications, packages, mutableListOf())
  }

  /** Of [options] (of one priority), the one in a package the file uses, else the only one; null while ambiguous. */
  fun chooseBestQualification(
    element: SmartPsiElementPointer<out PsiElement>,
    options: List<QualificationEntry>,
    packages: Set<String>,
  ): QualificationEntry? =
    options.firstOrNull { it.importData.importedItemPackageName in packages } ?: options.singleOrNull()

  /** Imports the chosen classes into [file] (after its package line and imports); the libraries they need. */
  fun doFixes(
    project: Project,
    file: PsiFile,
    elements: List<PsiElement>,
    qualifications: Map<PsiElement, QualificationEntry>,
    addedImports: MutableList<String>,
  ): CodeFixer.FixResult? {
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile) ?: return null
    val chosen = qualifications.values.distinctBy { it.importData.importedItemFqName }
    val newImports =
      chosen.map { it.importData.importedItemFqName }.filter { fq -> IMPORT.findAll(document.text).none { it.groupValues[1] == fq } }
    if (newImports.isNotEmpty()) {
      val text = document.text
      val lastImport = IMPORT.findAll(text).lastOrNull()
      val packageLine = PACKAGE.find(text)
      val block = newImports.joinToString("") { "import $it\n" }
      when {
        lastImport != null -> document.insertString(text.indexOf('\n', lastImport.range.last).let { if (it < 0) text.length else it + 1 }, block)
        packageLine != null -> document.insertString(text.indexOf('\n', packageLine.range.last).let { if (it < 0) text.length else it + 1 }, "\n" + block)
        else -> document.insertString(0, block + "\n")
      }
      addedImports += newImports
    }
    return CodeFixer.FixResult(chosen.mapNotNull { it.importData.artifact.takeIf(String::isNotEmpty) }.distinct().map { DependencyInfo(it) })
  }

  /** Whether [element], a name's declaration, is seen without an import: in a package the file has whole (its own, or imported with `.*`), or outside the project (a library's, as the language imports by default). */
  private fun seenWithoutImport(project: Project, element: PsiElement, wholePackages: Set<String>): Boolean {
    val file = element.containingFile?.takeIf { it.virtualFile != null } ?: return true
    return (file as? PsiClassOwner)?.packageName in wholePackages || !GlobalSearchScope.projectScope(project).contains(file.virtualFile)
  }

  private fun leaves(element: PsiElement): List<PsiElement> =
    if (element.children.isEmpty()) listOf(element) else element.children.flatMap { leaves(it) }

  private fun projectClasses(project: Project, name: String): List<QualificationEntry> =
    PsiShortNamesCache.getInstance(project).getClassesByName(name, GlobalSearchScope.projectScope(project))
      .mapNotNull { it.qualifiedName?.takeIf { fq -> '.' in fq } }
      .map { fq -> QualificationEntry(0, ImportData("", fq, fq.substringBeforeLast('.'), null)) }

  private fun libraryClasses(name: String): List<QualificationEntry> =
    AndroidPluginServices.current()?.getImportData(name).orEmpty().map { QualificationEntry(1, it) }

  private companion object {
    val IMPORT = Regex("""(?m)^\s*import\s+([\w.]+(?:\.\*)?)""")
    val PACKAGE = Regex("""(?m)^\s*package\s+([\w.]+)""")
    val CLASS_NAME = Regex("[A-Z][A-Za-z0-9_]*")
  }
}
