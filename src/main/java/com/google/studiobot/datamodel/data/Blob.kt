package com.google.studiobot.datamodel.data

/** Binary content (an image, mostly) with its MIME type, e.g. "image/png". */
interface Blob {
  val mimeType: String
  val data: ByteArray

  /** The file the blob is kept in; blobs held only in memory have none and throw. */
  val path: java.nio.file.Path
    get() = throw UnsupportedOperationException("The blob is held in memory")
}

/** A [Blob] held in memory. */
class InMemoryDataBlob(override val data: ByteArray, override val mimeType: String) : Blob {
  override fun equals(other: Any?): Boolean =
    other is Blob && other.mimeType == mimeType && other.data.contentEquals(data)

  override fun hashCode(): Int = 31 * mimeType.hashCode() + data.contentHashCode()
}
