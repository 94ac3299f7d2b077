/*
 * Binary data with a media type, compared by content: equal bytes and an equal type make two blobs
 * equal.
 */
package com.android.tools.idea.studiobot

/** Binary data with its type, e.g. an image. */
class Blob(val data: ByteArray, val mimeType: MimeType) {
  override fun equals(other: Any?): Boolean =
    other is Blob && mimeType == other.mimeType && data.contentEquals(other.data)

  override fun hashCode(): Int = 31 * data.contentHashCode() + mimeType.hashCode()

  /**
   * Shows only the size, never the bytes.
   */
  override fun toString(): String = "Blob(mimeType=$mimeType, size=${data.size})"
}
