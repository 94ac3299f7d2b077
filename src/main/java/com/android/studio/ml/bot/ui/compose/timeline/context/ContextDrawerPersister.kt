package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * The files, selections and terminals the user added to the chat's context (e.g. with "Add to context"),
 * kept across IDE restarts; the chat's context drawer takes the ones added.
 */
interface ContextDrawerPersister {
  val allUserAttachments: StateFlow<List<ContextDrawerAttachment>>

  fun addAttachments(attachments: Collection<ContextDrawerAttachment>)

  fun removeAttachment(attachment: ContextDrawerAttachment)

  fun removeAttachments(attachments: Collection<ContextDrawerAttachment>)

  /** Drops files that are gone or excluded by .aiexclude, and terminals [project] no longer has. */
  fun removeInvalidAttachments(project: Project)

  fun clearUserAttachments()

  companion object {
    @JvmStatic fun getInstance(): ContextDrawerPersister = service()
  }
}
