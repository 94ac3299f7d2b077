package com.android.studio.ml.bot.diff

import com.android.studio.ml.TransformResult
import com.android.studio.ml.bot.diff.actions.sessionEntryCallback
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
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
   * Opens a [TransformSession] on [transformResult]: each changed, new or deleted file as a diff of
   * its text (left) against the proposed one (right), to accept whole or in part, refine, and step
   * through the versions.
   */
  fun showTransformSession(project: Project, transformResult: TransformResult): TransformSessionEditor {
    val session = TransformSession()
    session.appendFromCurrentPosition(TransformSession.Entry.fromResult(project, transformResult, session.sessionEntryCallback()))
    val editor = TransformSessionEditor(project, session)
    sessions.add(editor)
    Disposer.register(editor) { sessions.remove(editor) }
    return editor.also { it.show() }
  }

  /** The transform sessions open now. */
  val sessions: MutableList<TransformSessionEditor> = CopyOnWriteArrayList()

  companion object {
    @JvmField val INSTANCE = BotDiffLauncher()
  }
}
