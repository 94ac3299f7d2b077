/*
 * Adds an assistant quick fix to Gradle build errors and an equivalent link to sync messages. Each
 * one carries a GradleErrorContext for OpenStudioBotBuildIssueQuickFix. Both entry points use the
 * same gate. Build events get their context built at once, while sync links only capture the
 * message text and the file.
 */
package com.android.studio.ml.gradle

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.gradle.project.build.events.GradleErrorContext
import com.android.tools.idea.gradle.project.build.events.GradleErrorQuickFixProvider
import com.android.tools.idea.gradle.project.build.output.BuildOutputParserUtils
import com.android.tools.idea.gradle.project.sync.idea.issues.DescribedBuildIssueQuickFix
import com.android.tools.idea.project.hyperlink.SyncMessageHyperlink
import com.android.tools.idea.project.messages.SyncMessage
import com.android.tools.idea.studiobot.StudioBot
import com.google.common.collect.ImmutableList
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.FileMessageEvent
import com.intellij.build.events.MessageEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.kotlin.idea.core.util.toVirtualFile

class GeminiGradleQuickFixProvider : GradleErrorQuickFixProvider {
  private fun isAvailable(): Boolean = StudioBot.getInstance().isAvailable()

  override fun createBuildIssueAdditionalQuickFix(
      buildEvent: BuildEvent,
      taskId: ExternalSystemTaskId,
  ): DescribedBuildIssueQuickFix? {
    // The fix is withheld only when the assistant is unavailable and the advertiser flag is also
    // off. With the flag on, it is offered even without the assistant.
    if (!isAvailable() && !StudioBotFlags.getInstance().isAdvertiserEnabled()) {
      return null
    }

    // Only ERROR-kind message events get a fix; warnings and other events fall through to null.
    if (buildEvent is MessageEvent && buildEvent.getKind() == MessageEvent.Kind.ERROR) {
      // A missing parent id is passed on as an empty string.
      val parentId = buildEvent.getParentId() ?: ""
      val gradleTask = BuildOutputParserUtils.extractTaskNameFromId(parentId)
      val context =
        GradleErrorContext(
          gradleTask,
          buildEvent.message,
          buildEvent.description,
          extractSourceFromTaskId(taskId),
          getVirtualFiles(buildEvent),
        )
      return OpenStudioBotBuildIssueQuickFix(context)
    }
    return null
  }

  override fun createSyncMessageAdditionalLink(
      syncMessage: SyncMessage,
      affectedModules: List<Module>,
      buildFileMap: Map<Module, VirtualFile>,
      rootProjectPath: String,
  ): SyncMessageHyperlink? {
    if (!isAvailable() && !StudioBotFlags.getInstance().isAdvertiserEnabled()) {
      return null
    }
    val message = syncMessage.text
    // A message without a position yields no source files; otherwise its one file is used.
    val errorSourceFiles =
      if (syncMessage.position == null) ImmutableList.of<VirtualFile>()
      else ImmutableList.of(syncMessage.position!!.file)
    return object : SyncMessageHyperlink(
      OpenStudioBotBuildIssueQuickFix.studiobotAskLinkId,
      OpenStudioBotBuildIssueQuickFix.studiobotAskTextProvider(),
    ) {
      override fun execute(project: Project) {
        // The context is built when the link runs, from the captured message and files. The task
        // name and description are null, and the source is always SYNC.
        val context =
          GradleErrorContext(
            null,
            message,
            null,
            GradleErrorContext.Source.SYNC,
            errorSourceFiles,
          )
        // A hyperlink has no data context to offer, so an empty one is passed.
        OpenStudioBotBuildIssueQuickFix(context).runQuickFix(project, DataContext.EMPTY_CONTEXT)
      }
    }
  }

  private fun extractSourceFromTaskId(taskId: ExternalSystemTaskId): GradleErrorContext.Source? {
    // RESOLVE_PROJECT maps to SYNC and EXECUTE_TASK to BUILD; every other task type leaves the
    // source null.
    return when (taskId.getType()) {
      ExternalSystemTaskType.RESOLVE_PROJECT -> GradleErrorContext.Source.SYNC
      ExternalSystemTaskType.EXECUTE_TASK -> GradleErrorContext.Source.BUILD
      else -> null
    }
  }

  private fun getVirtualFiles(event: MessageEvent): List<VirtualFile> {
    val files = ArrayList<VirtualFile>()
    // Only file events carry a position. The result holds at most one file and is empty when the
    // path does not resolve to a virtual file.
    if (event !is FileMessageEvent) return emptyList()

    event.filePosition.file?.toVirtualFile()?.let { files.add(it) }
    return files
  }
}
