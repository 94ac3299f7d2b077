/*
 * Inserts an answer's code block into an open file at an offset, or into a newly created file.
 * getInstance picks the registered extension for the block's type, or builds a plain-text
 * processor when none fits. The plain-text processor writes through
 * CodeInsertionUtils.writeAction, so each change is one undoable command on the EDT. It returns
 * smart pointers to what it added.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.intellij.openapi.application.EDT
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPsiElementPointer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Puts the code of an answer's code block into files: at an offset of an open file, or into a new file.
 * Language-specific processors are registered at the extension point `com.android.studio.ml.codeInsertionProcessor`;
 * code of other languages goes in as plain text.
 */
interface CodeInsertionProcessor {
  /**
   * Compared with the requested type, or that type's base, when getInstance picks an extension;
   * null for a plain-text processor built without a type.
   */
  val language: MimeType?

  suspend fun insertCodeBlockAtOffset(
    block: SmlConversation.CodeChunk,
    file: PsiFile,
    offset: Int,
    project: Project,
    parentAction: ChunkAction,
  ): InsertResult<PsiElement>?

  suspend fun insertCodeBlockIntoNewFile(
    block: SmlConversation.CodeChunk,
    openFileInEditor: Boolean,
    project: Project,
    parentAction: ChunkAction,
  ): InsertResult<*>?

  /** What the insertion added. */
  class InsertResult<T : PsiElement>(val insertedElements: List<SmartPsiElementPointer<out T>>)

  companion object {
    private val EP_NAME = ExtensionPointName.create<CodeInsertionProcessor>("com.android.studio.ml.codeInsertionProcessor")

    // The first registered processor whose language equals the type or its base wins, so
    // registration order decides between overlapping ones; a null type or no match gives a new
    // plain-text processor on each call.
    @JvmStatic
    fun getInstance(language: MimeType?): CodeInsertionProcessor =
      language?.let { lang -> EP_NAME.extensionList.firstOrNull { it.language == lang || it.language == lang.base() } }
        ?: PlainTextCodeInsertionProcessor(language)
  }
}

/** Inserts code as text as it was written. */
private class PlainTextCodeInsertionProcessor(override val language: MimeType?) : CodeInsertionProcessor {
  override suspend fun insertCodeBlockAtOffset(
    block: SmlConversation.CodeChunk,
    file: PsiFile,
    offset: Int,
    project: Project,
    parentAction: ChunkAction,
  ): CodeInsertionProcessor.InsertResult<PsiElement>? {
    // Returns null and inserts nothing when no document backs the file.
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile) ?: return null
    val code = block.text
    // Runs as one undoable command named after parentAction and in its group, on the EDT.
    CodeInsertionUtils.writeAction(project, parentAction) { document.insertString(offset, code) }
    // Worked: offset 10 with 25 characters of code gives the range 10 to 35.
    val inserted = TextRange(offset, offset + code.length)
    return CodeInsertionProcessor.InsertResult(listOf(rangePointer(project, file, inserted)))
  }

  override suspend fun insertCodeBlockIntoNewFile(
    block: SmlConversation.CodeChunk,
    openFileInEditor: Boolean,
    project: Project,
    parentAction: ChunkAction,
  ): CodeInsertionProcessor.InsertResult<*>? {
    // A type the IDE has no language for, or no type, gives a .txt file.
    val extension = block.language?.ideLanguage()?.defaultExtension ?: "txt"
    // The new file goes beside the first selected editor file, else into the guessed project
    // folder; with neither, nothing is created and null is returned.
    val dir =
      FileEditorManager.getInstance(project).selectedFiles.firstOrNull()?.parent ?: project.guessProjectDir() ?: return null
    val newFile =
      CodeInsertionUtils.writeAction(project, parentAction) {
        // The first free name wins: Snippet.kt, then Snippet2.kt, Snippet3.kt and so on; the name
        // check and the creation share one write action.
        val name = generateSequence(1) { it + 1 }.map { if (it == 1) "Snippet.$extension" else "Snippet$it.$extension" }
          .first { dir.findChild(it) == null }
        // The text is encoded with the new file's own charset.
        dir.createChildData(this, name).also { it.setBinaryContent(block.text.toByteArray(it.charset)) }
      }
    // Opening runs on the EDT after the write action has finished.
    if (openFileInEditor) withContext(Dispatchers.EDT) { FileEditorManager.getInstance(project).openFile(newFile, true) }
    // Null when the IDE finds no PSI for the created file; the file stays on disk.
    val psiFile = PsiManager.getInstance(project).findFile(newFile) ?: return null
    return CodeInsertionProcessor.InsertResult(listOf(CodeInsertionUtils.createSmartPointer(psiFile)))
  }

  /**
   * The pointer's element is the file as the PSI manager finds it on each read, and its range
   * stays the range computed at insertion.
   */
  private fun rangePointer(project: Project, file: PsiFile, inserted: TextRange): SmartPsiElementPointer<PsiElement> =
    object : SmartPsiElementPointer<PsiElement> {
      override val element: PsiElement? get() = PsiManager.getInstance(project).findFile(file.virtualFile)
      override val project: Project get() = project
      override val range: TextRange get() = inserted
    }
}
