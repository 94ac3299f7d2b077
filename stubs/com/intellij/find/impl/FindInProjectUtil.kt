// Stand-in for the IntelliJ Platform's com.intellij.find.impl.FindInProjectUtil: searches the text
// of the project's files (their unsaved documents where open) line by line.
package com.intellij.find.impl

import com.intellij.find.FindModel
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.usageView.UsageInfo
import com.intellij.usages.FindUsagesProcessPresentation
import com.intellij.util.Processor

object FindInProjectUtil {
  @JvmStatic
  fun findUsages(
    findModel: FindModel,
    project: Project,
    consumer: Processor<in UsageInfo>,
    processPresentation: FindUsagesProcessPresentation,
  ) {
    val regex = toRegex(findModel)
    val masks = fileMasks(findModel.fileFilter)
    // A directory search reaches files at any depth because isWithSubdirectories is never read
    // here, while the platform searches only the directory's own files when that flag is false.
    val dir = findModel.directoryName?.takeIf { !findModel.isProjectScope }?.let { LocalFileSystem.getInstance().findFileByPath(it) }
    val files = mutableListOf<VirtualFile>()
    ProjectFileIndex.getInstance(project).iterateContent { file ->
      if (!file.isDirectory && !file.fileType.isBinary && (dir == null || VfsUtilCore.isAncestor(dir, file, false)) && masks(file.name)) {
        files.add(file)
      }
      true
    }
    for (file in files) {
      val usages = runReadAction {
        val text = FileDocumentManager.getInstance().getCachedDocument(file)?.text ?: VfsUtilCore.loadText(file)
        val psiFile = PsiManager.getInstance(project).findFile(file) ?: return@runReadAction emptyList()
        regex.findAll(text).filter { it.value.isNotEmpty() }.map { UsageInfo(psiFile, it.range.first, it.range.last + 1) }.toList()
      }
      for (usage in usages) {
        if (!consumer.process(usage)) return
      }
    }
  }

  private fun toRegex(model: FindModel): Regex {
    var pattern = if (model.isRegularExpressions) model.stringToFind else Regex.escape(model.stringToFind)
    if (model.isWholeWordsOnly) pattern = "\\b$pattern\\b"
    val options = buildSet {
      if (!model.isCaseSensitive) add(RegexOption.IGNORE_CASE)
      if (!model.isMultiline) add(RegexOption.MULTILINE)
    }
    return Regex(pattern, options)
  }

  private fun fileMasks(filter: String?): (String) -> Boolean {
    val masks = filter?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    if (masks.isEmpty()) return { true }
    fun globRegex(mask: String) =
      Regex(mask.map { c -> when (c) { '*' -> ".*"; '?' -> "."; else -> Regex.escape(c.toString()) } }.joinToString(""), RegexOption.IGNORE_CASE)
    val include = masks.filterNot { it.startsWith("!") }.map(::globRegex)
    val exclude = masks.filter { it.startsWith("!") }.map { globRegex(it.drop(1)) }
    return { name -> (include.isEmpty() || include.any { it.matches(name) }) && exclude.none { it.matches(name) } }
  }
}
