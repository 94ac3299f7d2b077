package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.ui.api.InMemoryBlob
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files

/**
 * Turns what V1 callers hand to [BotToolWindowService] into what the V2 trajectory tool window
 * (ChatInteractionService) takes: in-memory blobs and an agent configuration.
 */
object BotToolWindowV2Bridge {
  private val logger = Logger.getInstance(BotToolWindowV2Bridge::class.java)

  fun convertToInMemoryBlobs(attachments: List<Blob>): List<InMemoryBlob> =
    attachments.map { InMemoryBlob(it.data, it.mimeType.mimeType) }

  /**
   * Images (loaded, or read from their file) and files become blobs; attachments V2 takes no blob
   * for (rules, terminals, plan comments, code selections) are left out.
   */
  fun convertAttachmentsToInMemoryBlobs(project: Project, attachments: List<Attachment>): List<InMemoryBlob> =
    attachments.mapNotNull { attachment ->
      when (attachment) {
        is ImageAttachment -> {
          val bytes =
            (attachment.painter.value as? LoadablePainter.Loaded)?.imageBytes
              ?: attachment.path?.takeIf { Files.isRegularFile(it) }?.let { Files.readAllBytes(it) }
          bytes?.let { InMemoryBlob(it, attachment.mimeType.mimeType) }
        }
        is Attachment.TextFile ->
          attachment.path.takeIf { !attachment.isDirectory && Files.isRegularFile(it) }?.let { path ->
            val mimeType = LocalFileSystem.getInstance().findFileByNioFile(path)?.let { MimeType.forVirtualFile(project, it) } ?: MimeType.TEXT
            InMemoryBlob(Files.readAllBytes(path), mimeType.mimeType)
          }
        else -> {
          logger.debug("Attachment ${attachment.id} of ${project.name} has no V2 blob; left out")
          null
        }
      }
    }

  /**
   * The agent a V1 request runs as in V2: the default agent (V2 agents take their instructions from
   * their configuration, not from a prompt), so [prompt] is not carried over and [displayText] is the
   * query.
   */
  @Suppress("UNUSED_PARAMETER")
  fun convertToAgentConfig(prompt: Prompt?, displayText: String): AgentConfiguration? = null
}
