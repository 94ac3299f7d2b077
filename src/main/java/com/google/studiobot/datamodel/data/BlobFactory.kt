package com.google.studiobot.datamodel.data

import java.nio.file.Files
import java.nio.file.Path

/** Makes [Blob]s from bytes or files. */
interface BlobFactory {
  fun createBlob(data: ByteArray, mimeType: String): Blob

  fun createBlobFrom(path: Path, mimeType: String): Blob = createBlob(Files.readAllBytes(path), mimeType)

  /** The factory of blobs held in memory. */
  companion object InMemory : BlobFactory {
    override fun createBlob(data: ByteArray, mimeType: String): Blob = InMemoryDataBlob(data, mimeType)
  }
}
