package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.tools.idea.studiobot.MimeType
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

/** An image attached to a query or a tool response. */
interface ImageAttachment : Attachment {
  val path: Path?
  val mimeType: MimeType
  val painter: StateFlow<LoadablePainter>
}
