package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformResult
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile

/** Shows what an answer would change in a file. */
class BotDiffLauncher {
  /** Opens [newText], the proposed text of [psiFile], beside the file; the file itself is not changed. */
  fun showStaticDiff(project: Project, psiFile: PsiFile, newText: String) {
    val proposed = LightVirtualFile("Proposed ${psiFile.name}", psiFile.virtualFile.fileType, newText).apply {
      originalFile = psiFile.virtualFile
    }
    invokeLater { FileEditorManager.getInstance(project).openFile(proposed, true) }
  }

  /**
   * Shows each file change of [transformResult] as a diff of the file's document (left) and the
   * proposed text (right), to accept into the file or reject.
   */
  fun showTransformSession(project: Project, transformResult: TransformResult) {
    val factory = DiffContentFactory.getInstance()
    for (modifiedFile in transformResult.modifiedFiles) {
      val request =
        when (modifiedFile) {
          is ModifiedFile.EditedFile ->
            SimpleDiffRequest(
              transformResult.displayQuery,
              factory.create(project, modifiedFile.virtualFile),
              factory.create(project, modifiedFile.newContent, modifiedFile.virtualFile),
              modifiedFile.virtualFile.name + " (Original)",
              modifiedFile.virtualFile.name + " (Proposed)",
            )
          is ModifiedFile.NewFile ->
            SimpleDiffRequest(transformResult.displayQuery, factory.createEmpty(), factory.create(project, modifiedFile.newContent), "(Empty)", modifiedFile.path + " (Proposed)")
          is ModifiedFile.DeletedFile ->
            SimpleDiffRequest(
              transformResult.displayQuery,
              factory.create(project, modifiedFile.virtualFile),
              factory.createEmpty(),
              modifiedFile.virtualFile.name + " (Original)",
              "(Deleted)",
            )
        }
      DiffManager.getInstance().showDiff(project, request)
    }
  }

  companion object {
    @JvmField val INSTANCE = BotDiffLauncher()
  }
}
