/*
 * Builds where a saved prompt is being used from the action event and passes it to sendPromptQuery
 * on the EDT. The action needs only a project, so it is enabled with no editor or file open. The
 * file comes from the event, or else from the editor. The MIME type comes from that file, or is
 * plain text when there is no file or no known type.
 */
package com.android.studio.ml.templates

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Sends the prompt of [promptTemplate], its macros filled from the editor, to the chat. */
class PromptLibraryAction(val promptTemplate: PromptTemplate) : DumbAwareAction(promptTemplate.name) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR)
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: editor?.virtualFile
    val mimeType = file?.let { MimeType.forVirtualFile(project, it) }?.mimeType ?: MimeType.TEXT.mimeType
    // A new scope is made on each run; the supervisor job keeps a failure of this launch from
    // cancelling anything else.
    CoroutineScope(SupervisorJob() + Dispatchers.EDT).launch { sendPromptQuery(project, editor, file, mimeType) }
  }
}
