package com.google.studiobot.datamodel.data

/** A content type, such as "image/png". */
data class MimeType(val mimeType: String) {
  override fun toString(): String = mimeType

  companion object {
    val JPEG = MimeType("image/jpeg")
    val PNG = MimeType("image/png")
    val WEBP = MimeType("image/webp")
  }
}
