package com.google.studiobot.controller.querybox

import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.InMemoryImageAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Image
import java.awt.image.BufferedImage
import java.awt.datatransfer.DataFlavor
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** What files dropped, pasted or chosen for the query box become: image attachments or file references. */
object QueryBoxFileHelper {
  /** Images larger than this are not attached. */
  const val MAX_IMAGE_BYTES: Long = 7L * 1024 * 1024

  private fun imageMimeType(name: String): MimeType? = SupportedImageTypes.mimeTypeForExtensionOrNull(name.substringAfterLast('.', ""))

  fun isSupportedImage(@Suppress("UNUSED_PARAMETER") project: Project, file: VirtualFile): Boolean =
    !file.isDirectory && imageMimeType(file.name) != null

  fun isSupportedImageFast(file: File): Boolean = file.isFile && imageMimeType(file.name) != null

  /** A directory, or a file that reads as text (no NUL byte in its first 8 KB). */
  fun isSupportedTextOrDirectory(file: VirtualFile): Boolean = file.isDirectory || isSupportedTextOrDirectoryFast(File(file.path))

  fun isSupportedTextOrDirectoryFast(file: File): Boolean =
    file.isDirectory || (file.isFile && file.inputStream().use { input -> input.readNBytes(8192).none { it == 0.toByte() } })

  /** [file] as an attachment; null (after [onTooLarge] with its name) when it is too large. */
  fun toImageAttachmentOrNull(@Suppress("UNUSED_PARAMETER") project: Project, file: VirtualFile, onTooLarge: (String) -> Unit): ImageAttachment? {
    val mimeType = imageMimeType(file.name) ?: return null
    if (file.length > MAX_IMAGE_BYTES) {
      onTooLarge(file.name)
      return null
    }
    return ImageFileAttachment(File(file.path), mimeType.mimeType)
  }

  fun toFileReference(@Suppress("UNUSED_PARAMETER") project: Project, file: VirtualFile): QueryReference = FileReference(file.path, file.name)

  fun getVirtualFile(file: File): VirtualFile? = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
}

/** Tells the user that [fileNames] are too large to attach. */
fun showAttachmentTooLargeError(project: Project, fileNames: List<String>) {
  Messages.showErrorDialog(
    project,
    "These images are larger than ${QueryBoxFileHelper.MAX_IMAGE_BYTES / (1024 * 1024)} MB and were not attached:\n" + fileNames.joinToString("\n"),
    "Unable to Attach Files",
  )
}

/** A pasted [image] as a PNG attachment; null when it cannot be encoded or is too large. */
fun loadImageAttachment(image: Image, @Suppress("UNUSED_PARAMETER") project: Project): ImageAttachment? {
  val width = image.getWidth(null)
  val height = image.getHeight(null)
  if (width <= 0 || height <= 0) return null
  val buffered = image as? BufferedImage ?: BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { it.createGraphics().apply { drawImage(image, 0, 0, null); dispose() } }
  val bytes = ByteArrayOutputStream().use { out -> if (ImageIO.write(buffered, "png", out)) out.toByteArray() else return null }
  if (bytes.size > QueryBoxFileHelper.MAX_IMAGE_BYTES) return null
  return InMemoryImageAttachment(bytes, MimeType.PNG.mimeType)
}

/** The flavor of Compose rich text on the clipboard. */
val annotatedStringFlavor: DataFlavor = DataFlavor(androidx.compose.ui.text.AnnotatedString::class.java, "Compose annotated string")
