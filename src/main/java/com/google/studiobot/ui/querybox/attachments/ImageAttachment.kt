package com.google.studiobot.ui.querybox.attachments

import java.io.File
import java.util.UUID

/** An image attached to a query, by its [id]. */
sealed interface ImageAttachment {
  val id: String
  val mimeType: String

  /** What the attachment's tooltip says; null for pasted images. */
  val toolTipText: String?
    get() = (this as? ImageFileAttachment)?.file?.name
}

/** An image held in memory (pasted). */
class InMemoryImageAttachment(
  val data: ByteArray,
  override val mimeType: String,
  override val id: String = UUID.randomUUID().toString(),
) : ImageAttachment

/** An image file on disk (chosen or dropped). */
data class ImageFileAttachment(
  val file: File,
  override val mimeType: String,
  override val id: String = file.absolutePath,
) : ImageAttachment
