package com.google.studiobot.ui.querybox.attachments

import java.io.File
import java.util.UUID

/** An image attached to a query, by its [id]. */
sealed interface ImageAttachment {
  val id: String
  val mimeType: String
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
