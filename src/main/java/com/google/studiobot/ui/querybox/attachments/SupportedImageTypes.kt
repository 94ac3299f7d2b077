package com.google.studiobot.ui.querybox.attachments

import com.google.studiobot.datamodel.data.MimeType

/** The image types a query can carry, with their file extensions. */
object SupportedImageTypes {
  private val EXTENSIONS =
    mapOf(
      MimeType.PNG to listOf("png"),
      MimeType.JPEG to listOf("jpg", "jpeg"),
      MimeType.WEBP to listOf("webp"),
    )

  fun extensionsForMimeTypeOrNull(mimeType: MimeType): List<String>? = EXTENSIONS[mimeType]

  fun mimeTypeForExtensionOrNull(extension: String): MimeType? =
    EXTENSIONS.entries.firstOrNull { extension.lowercase() in it.value }?.key
}
