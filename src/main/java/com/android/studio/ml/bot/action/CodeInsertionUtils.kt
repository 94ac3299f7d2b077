package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ChunkAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Helpers that the code-block buttons share for changing files. */
object CodeInsertionUtils {
  /** Runs [action] as one undoable write command of [parentAction]'s group, on the EDT. */
  suspend fun <T> writeAction(project: Project, parentAction: ChunkAction, action: () -> T): T =
    withContext(Dispatchers.EDT) {
      WriteCommandAction.writeCommandAction(project)
        .withName(parentAction.text)
        .withGroupId(parentAction.writeCommandGroupId)
        .compute<T, RuntimeException> { action() }
    }

  fun <E : PsiElement> createSmartPointer(element: E): SmartPsiElementPointer<E> =
    SmartPointerManager.getInstance(element.project).createSmartPsiElementPointer(element)

  /** Makes the PSI of [file] follow its document again after a change. */
  fun commitAndUnblockDocument(file: PsiFile) {
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile) ?: return
    PsiDocumentManager.getInstance(file.project).commitDocument(document)
  }
}

/**
 * The folder a new file for [block] goes into: the folder of the file in the selected editor, else
 * the project folder.
 */
fun getTargetFolder(project: com.intellij.openapi.project.Project, block: com.android.studio.ml.SmlConversation.CodeChunk): com.intellij.psi.PsiDirectory? {
  val folder =
    com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).selectedEditor?.file?.parent
      ?: com.intellij.openapi.project.ProjectUtil.guessProjectDir(project)
      ?: return null
  return com.intellij.psi.PsiManager.getInstance(project).findDirectory(folder)
}
