package com.android.studio.ml.vcs

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.vcs.commit.CommitWorkflowUi
import java.nio.file.Path

/** The changes a commit dialog holds for the assistant: those chosen, and those it may see. */
@Service(Service.Level.PROJECT)
class CodeChangeService(private val project: Project) {
  /** The changes ticked for the commit. */
  fun getChanges(ui: CommitWorkflowUi): List<Change> = ui.getIncludedChanges()

  /** The ticked changes whose files (before and after) no `.aiexclude` rule keeps from the assistant. */
  fun getAllowedChanges(ui: CommitWorkflowUi): List<Change> {
    val exclusions = AiExcludeService.getInstance(project)
    return getChanges(ui).filter { change ->
      listOfNotNull(change.beforeRevision?.file?.path, change.afterRevision?.file?.path).none { exclusions.isFileExcluded(Path.of(it)) }
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): CodeChangeService = project.getService(CodeChangeService::class.java)
  }
}
