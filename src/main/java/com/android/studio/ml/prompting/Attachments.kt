/*
 * Builds the chat's attachment list from a prompt, one message at a time. For each message it
 * takes the files a context message marks as attached by the user, then that message's image blobs
 * decoded into in-memory images. Blobs that fail to decode are dropped.
 */
package com.android.studio.ml.prompting

import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.toContextDrawerAttachment
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.compose.resources.decodeToImageBitmap

/** The attachments a prompt carries that the chat shows with the query: files the user attached, and images. */
fun extractAttachments(prompt: Prompt, project: Project): List<Attachment> =
  prompt.messages.flatMap { message ->
    val files =
      (message as? Prompt.ContextMessage)?.files.orEmpty().filter { it.attachedByUser }.map {
        it.virtualFile.toContextDrawerAttachment(project, null, true)
      }
    val images =
      message.chunks.filterIsInstance<Prompt.BlobChunk>().filter { it.mimeType.mimeType.startsWith("image/") }.mapNotNull { blob ->
        runCatching {
          // The id is a hash of the bytes, so two identical images get the same id. The painter
          // starts loaded because the bytes are decoded here.
          Attachment.InMemoryImage(
            blob.data.contentHashCode().toString(),
            null,
            blob.mimeType,
            MutableStateFlow(LoadablePainter.Loaded(BitmapPainter(blob.data.decodeToImageBitmap()), blob.data)),
          )
        }.getOrNull()
      }
    files + images
  }
