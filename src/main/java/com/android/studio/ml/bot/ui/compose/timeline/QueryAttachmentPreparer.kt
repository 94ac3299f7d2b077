package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.LoadablePainter
import kotlinx.coroutines.flow.first

/** Makes a query's attachments ready to send: images are waited for until loaded; ones that fail are left out. */
class QueryAttachmentPreparer {
  suspend fun prepareForUpload(attachments: List<Attachment>): List<Attachment> =
    attachments.filter { attachment ->
      if (attachment !is ImageAttachment) return@filter true
      attachment.painter.first { it !is LoadablePainter.Loading } is LoadablePainter.Loaded
    }
}
