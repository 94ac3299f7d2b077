/*
 * Inserts a chat code chunk for a JVM-style language, either into a new file made from a file
 * template or at an offset in an existing file. Subclasses supply the file cast, the chunk's name
 * data, the fallback dialog, the template text substitution and the insertion of a single element.
 * For a new file, the code picks the folder, creates the file or asks through a dialog, rewrites
 * its text, and renames the matching element if the file name differs. For an offset, it parses
 * the fragments into PSI, inserts them one after another and may then optimize imports.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.parse.CodeBlockParser
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.removePackageDeclarations
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAndWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.isAncestor
import com.intellij.refactoring.rename.RenameProcessor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.psiUtil.getPrevSiblingIgnoringWhitespace

/**
 * Contains shared logic for [CodeInsertionProcessor] implementations for JVM-related languages.
 */
abstract class JvmCodeInsertionProcessor<TFile : PsiFile>(
  override val language: MimeType,
  protected val parser: CodeBlockParser,
  protected val formatter: CodeFormatter,
  private val fileTemplateName: String,
  private val fileExtension: String,
) : CodeInsertionProcessor {

  /**
   * Construction fails with IllegalStateException when the parser does not list this language.
   */
  init {
    check(language in parser.languages) {
      "Parser $parser cannot handle $language"
    }
  }

  /**
   * The getter is evaluated on each access, so unit-test mode always gets the provider that shows
   * no dialogs.
   */
  protected val dialogProvider: DialogProvider
    get() =
      if (ApplicationManager.getApplication().isUnitTestMode) NoDialogsDialogProvider
      else DefaultDialogProvider

  override suspend fun insertCodeBlockIntoNewFile(
    block: SmlConversation.CodeChunk,
    openFileInEditor: Boolean,
    project: Project,
    parentAction: ChunkAction,
  ): CodeInsertionProcessor.InsertResult<TFile>? {
    // If no target folder is found, the method returns null before any file is created.
    val dir =
      CodeInsertionUtils.writeAction(project, parentAction) { getTargetFolder(project, block) }
        ?: return null
    val template = FileTemplateManager.getInstance(project).getInternalTemplate(fileTemplateName)

    // The name lookup runs under a read lock in smart mode, and the write block runs only when a
    // name exists and no same-named file is present. For example, with a name of Foo and an
    // extension of kt, an existing Foo.kt yields a null pointer and leads to the dialog.
    val (nameData, createdPsiFilePointer) =
      constrainedReadAndWriteAction(ReadConstraint.inSmartMode(project)) {
        val nameData = block.getNameData(project)
        if (nameData == null || dir.findFile("${nameData.elementName}.$fileExtension") != null) {
          return@constrainedReadAndWriteAction value(nameData to null)
        }

        writeAction {
          nameData to
            CreateFileFromTemplateAction.createFileFromTemplate(
                nameData.elementName,
                template,
                dir,
                null,
                openFileInEditor,
              )
              ?.safeCastToFile()
              ?.let { file -> CodeInsertionUtils.createSmartPointer(file) }
        }
      }

    // The dialog is also used when template creation returns null or a file that is not TFile.
    val filePointer =
      createdPsiFilePointer
        ?: showNewFileDialog(project, nameData, template, dir, openFileInEditor)

    populateNewFile(filePointer, block, nameData, project, parentAction)

    return CodeInsertionProcessor.InsertResult(listOf(filePointer))
  }

  private suspend fun populateNewFile(
    filePointer: SmartPsiElementPointer<TFile>,
    block: SmlConversation.CodeChunk,
    nameData: NameData?,
    project: Project,
    parentAction: ChunkAction,
  ) {
    // Reloading the document from disk before saveText discards any in-memory document edits, so
    // the new text replaces the template text cleanly. The block keeps the template's text and
    // substitutes the chunk with its package declarations removed.
    val newFileName =
      CodeInsertionUtils.writeAction(project, parentAction) {
        filePointer
          .element
          ?.virtualFile
          ?.let { newlyCreatedFile ->
            val newFileName = newlyCreatedFile.name.removeSuffix(".$fileExtension")
            newlyCreatedFile.findDocument()?.let { document ->
              FileDocumentManager.getInstance().reloadFromDisk(document, project)
            }
            VfsUtil.saveText(
              newlyCreatedFile,
              substituteTemplateText(
                newlyCreatedFile.readText(),
                block.text.removePackageDeclarations(),
              ),
            )
            // The lambda re-resolves the pointer, so formatting sees the element as it is after
            // the save.
            formatter.commitAndFormatElementIfNeeded { filePointer.element }
            return@writeAction newFileName
          }
      } ?: return

    // A rename happens only when the file name differs from the suggested name. For example, if
    // the name data says Foo but the created file is Bar.kt, the first top-level child matching
    // Foo becomes Bar. The two true flags also search comments and text occurrences.
    val processor =
      (if (nameData != null && nameData.elementName != newFileName) {
        smartReadAction(project) {
          filePointer
            .element
            ?.children
            ?.firstOrNull(nameData::matches)
            ?.let { element ->
              RenameProcessor(project, element, newFileName, true, true)
            }
        }
      } else null) ?: return

    // Rename the matching element so that it follows the name of the created file.
    withContext(Dispatchers.EDT) {
      // The processor is created inside the smart read action but run afterwards on the EDT,
      // outside that read action.
      processor.run()
    }
  }

  protected abstract fun PsiFile.safeCastToFile(): TFile?

  protected fun SmlConversation.CodeChunk.getSingleClassElement(fakeContext: PsiFile): PsiElement? {
    // This yields a result only when exactly one CLASS fragment exists; with zero or several it
    // returns null.
    return fragments
      .singleOrNull { it.type == CodeFragmentType.CLASS }
      ?.let { fragment -> parser.getPsiForFragment(fragment, fakeContext) }
  }

  /**
   * Callers invoke this from the read part of the constrained action in
   * insertCodeBlockIntoNewFile.
   */
  @RequiresReadLock
  protected abstract fun SmlConversation.CodeChunk.getNameData(project: Project): NameData?

  protected abstract suspend fun showNewFileDialog(
    project: Project,
    nameData: NameData?,
    template: FileTemplate,
    directory: PsiDirectory,
    openFileInEditor: Boolean,
  ): SmartPsiElementPointer<TFile>

  /**
   * Returns the full new file text, built from the created file's current template text and the
   * chunk text.
   */
  protected abstract fun substituteTemplateText(templateText: String, textToAdd: String): String

  override suspend fun insertCodeBlockAtOffset(
    block: SmlConversation.CodeChunk,
    file: PsiFile,
    offset: Int,
    project: Project,
    parentAction: ChunkAction,
  ): CodeInsertionProcessor.InsertResult<PsiElement>? {
    // Files of another PSI type are not handled and yield null.
    val safeFile = file.safeCastToFile() ?: return null

    // A file with no document gives null, and fragments the parser cannot turn into PSI are
    // dropped without notice.
    val elements =
      smartReadAction(project) {
        PsiDocumentManager.getInstance(project).getDocument(file)
          ?: return@smartReadAction null
        block.fragments.mapNotNull { parser.getPsiForFragment(it, file) }
      } ?: return null

    val elementPointers = insertElementsAtOffset(elements, safeFile, offset, project, parentAction)

    val importsPresentInBlock = block.fragments.any { it.type == CodeFragmentType.IMPORTS }
    val allImportsInBlock = block.fragments.all { it.type == CodeFragmentType.IMPORTS }
    // Imports are optimized only for mixed blocks. For example, [IMPORTS, CLASS] triggers it,
    // while an imports-only block does not.
    if (importsPresentInBlock && !allImportsInBlock) {
      CodeInsertionUtils.writeAction(project, parentAction) {
        OptimizeImportsProcessor(project, file).run()
      }
    }

    // Pointers whose elements no longer exist, for instance after import optimization, are left
    // out of the result.
    return readAction {
        elementPointers.filter { it.element != null }
      }
      .let(CodeInsertionProcessor::InsertResult)
  }

  private suspend fun insertElementsAtOffset(
    elements: List<PsiElement>,
    file: TFile,
    offset: Int,
    project: Project,
    parentAction: ChunkAction,
  ): List<SmartPsiElementPointer<out PsiElement>> =
    CodeInsertionUtils.writeAction(project, parentAction) {
      // Each successful insertion moves the offset forward. For example, with elements A and B at
      // offset 100, A might return 140, and B is then inserted at 140.
      var nextOffset = offset
      buildList<SmartPsiElementPointer<out PsiElement>> {
          for (element in elements) {
            // The anchor is the element at the offset, or its previous non-whitespace sibling.
            // With no element there, such as at the end of the file, the file itself is the
            // anchor.
            val elementAtOffset = file.findElementAt(nextOffset)
            val result =
              insertElementAtOffset(
                element,
                file,
                nextOffset,
                elementAtOffset?.getPrevSiblingIgnoringWhitespace(withItself = true) ?: file,
                project,
                parentAction,
              )
            // A failed insertion skips that element and leaves the offset unchanged.
            if (result == null) continue
            val (newOffset, addedElements) = result
            nextOffset = newOffset
            for (newElement in addedElements) {
              // A new element is skipped when an already recorded element strictly contains it, so
              // nested results are not tracked twice.
              if (this.none { addedElement ->
                  addedElement.element?.isAncestor(newElement, false) == true
                }
              ) {
                CodeInsertionUtils.createSmartPointer(newElement).let(::add)
              }
            }
          }
        }
        .also { CodeInsertionUtils.commitAndUnblockDocument(file) }
    }

  /**
   * Implementations run inside the write action of insertElementsAtOffset and return the next
   * offset together with the elements they added.
   */
  @RequiresWriteLock
  protected abstract fun insertElementAtOffset(
    elementToInsert: PsiElement,
    file: TFile,
    offset: Int,
    elementAtOffset: PsiElement,
    project: Project,
    parentAction: ChunkAction,
  ): InsertElementResult?

  protected abstract class NameData(val elementName: String) {
    // Used to find the first file child to rename after the created file's name.
    abstract fun matches(element: PsiElement): Boolean
  }
}
