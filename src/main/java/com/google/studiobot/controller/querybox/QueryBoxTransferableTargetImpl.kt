/*
 * Handles drops and pastes into the query box. A transfer is accepted if it carries text, an
 * annotated string, an image or a file list. Text alone is inserted at once. When files or an
 * image are present, they are resolved on the default dispatcher and the results are applied on
 * the edt dispatcher. The drag-and-drop UI flag on the query box state is set on enter and cleared
 * on exit, on end, and at the start of every drop or paste.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.google.studiobot.controller.querybox

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.text.AnnotatedString

import com.google.studiobot.ui.querybox.QueryBoxTransferableTarget
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.concurrency.annotations.RequiresEdt

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

import org.jetbrains.annotations.VisibleForTesting

class QueryBoxTransferableTargetImpl(
  private val project: Project,
  private val queryBoxController: QueryBoxController,
  private val scope: CoroutineScope,
  private val edtDispatcher: CoroutineContext,
  private val defaultDispatcher: CoroutineDispatcher,
) : QueryBoxTransferableTarget {

  /**
   * Holds the job launched for the latest file or image drop, and is reset to null after a
   * text-only drop or paste, so getLastJob can return the work still pending.
   */
  private var lastJob: Job? = null

  @VisibleForTesting
  fun getLastJob(): Job? {
    return lastJob
  }

  /**
   * The file check runs last, so the file list is read only when none of the text or image flavors
   * matched.
   */
  override fun canDropOrPaste(transferable: Transferable): Boolean {
    return transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ||
      transferable.isDataFlavorSupported(annotatedStringFlavor) ||
      transferable.isDataFlavorSupported(DataFlavor.imageFlavor) ||
      transferable.containsSupportedFiles()
  }

  /**
   * Uses only the fast helper checks. One supported file is enough, so a list holding an image and
   * an unsupported file passes, while an empty list gives false.
   */
  fun Transferable.containsSupportedFiles(): Boolean {
    if (!isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      return false
    }
    return try {
      @Suppress("UNCHECKED_CAST")
      val files = getTransferData(DataFlavor.javaFileListFlavor) as List<File>
      files.any {
        QueryBoxFileHelper.isSupportedImageFast(it) ||
          QueryBoxFileHelper.isSupportedTextOrDirectoryFast(it)
      }
    } catch (_: Throwable) {
      // The file list could not be read or checked here, so the drop is still accepted.
      true
    }
  }

  override fun onDrop(event: DragAndDropEvent): Boolean {
    val transferable = event.awtTransferable
    return handleDropOrPaste(transferable)
  }

  override fun onPaste(transferable: Transferable): Boolean {
    return handleDropOrPaste(transferable)
  }

  /**
   * When both flavors are offered, the annotated string wins over the plain string. Data of an
   * unexpected type becomes null through the safe casts.
   */
  private fun extractTextFromTransferable(transferable: Transferable): String? {
    return when {
      transferable.isDataFlavorSupported(annotatedStringFlavor) ->
        (transferable.getTransferData(annotatedStringFlavor) as? AnnotatedString)?.text
      transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ->
        transferable.getTransferData(DataFlavor.stringFlavor) as? String
      else -> null
    }
  }

  private fun handleDropOrPaste(transferable: Transferable): Boolean {
    // Cleared before the check so the drag-and-drop UI hides even when the transfer is rejected.
    queryBoxController.queryBoxState.showDragAndDropUi = false
    if (!canDropOrPaste(transferable)) {
      return false
    }

    // A file list that cannot be read is treated as no files.
    val droppedFiles: List<File>? =
      if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        try {
          @Suppress("UNCHECKED_CAST")
          transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>
        } catch (_: Throwable) {
          null
        }
      } else {
        null
      }

    // The image flavor is read only when there are no files, so a transfer with files never also
    // yields a pasted image.
    val pastedImage: Image? =
      if (droppedFiles.isNullOrEmpty() && transferable.isDataFlavorSupported(DataFlavor.imageFlavor))
        try {
          transferable.getTransferData(DataFlavor.imageFlavor) as? Image
        } catch (_: Throwable) {
          null
        }
      else null

    // Text is read here on the calling thread. When files or an image exist, it is used later only
    // if nothing from them resolves.
    val textToInsert = extractTextFromTransferable(transferable)

    // A non-null but empty file list still takes this path. Nothing resolves from it, so
    // applyResolvedDropContent then inserts the text.
    if (droppedFiles != null || pastedImage != null) {
      // Captured now because the text field can change before the background job gets back to the
      // edt dispatcher.
      val originalSelection = queryBoxController.queryBoxState.textFieldState.selection
      lastJob =
        scope.launch(defaultDispatcher) {
          val resolvedDropContent = resolveDroppedContent(droppedFiles, pastedImage)
          withContext(edtDispatcher) {
            applyResolvedDropContent(resolvedDropContent, textToInsert, originalSelection)
          }
        }
    } else {
      textToInsert?.let { queryBoxController.insertQuery(it) }
      lastJob = null
    }

    // True means the transfer was accepted, even if nothing is finally added.
    return true
  }

  private data class ResolvedDropContent(
    val imageAttachments: List<ImageAttachment>,
    val references: List<QueryReference>,
    val unsupportedFiles: List<File>,
  )

  @RequiresBackgroundThread
  private suspend fun resolveDroppedContent(
    droppedFiles: List<File>?,
    pastedImage: Image?,
  ): ResolvedDropContent {
    val imageAttachments = mutableListOf<ImageAttachment>()
    val references = mutableListOf<QueryReference>()
    val unsupportedFiles = mutableListOf<File>()

    /**
     * Each file ends up in exactly one list. A file without a virtual file goes to unsupported,
     * and so does an image the helper cannot convert. Text files and directories become
     * references, and anything else is unsupported.
     */
    droppedFiles?.forEach { file ->
      val virtualFile = QueryBoxFileHelper.getVirtualFile(file)
      if (virtualFile == null) {
        unsupportedFiles.add(file)
      } else if (QueryBoxFileHelper.isSupportedImage(project, virtualFile)) {
        QueryBoxFileHelper.toImageAttachmentOrNull(project, virtualFile) { fileName ->
            ApplicationManager.getApplication().invokeLater {
              showAttachmentTooLargeError(project, listOf(fileName))
            }
          }
          ?.let { imageAttachments.add(it) } ?: unsupportedFiles.add(file)
      } else if (QueryBoxFileHelper.isSupportedTextOrDirectory(virtualFile)) {
        references.add(QueryBoxFileHelper.toFileReference(project, virtualFile))
      } else {
        unsupportedFiles.add(file)
      }
    }

    if (pastedImage != null) {
      // If loadImageAttachment returns null, the image is dropped without an entry in any list.
      loadImageAttachment(pastedImage, project)?.let { imageAttachments.add(it) }
    }

    return ResolvedDropContent(imageAttachments, references, unsupportedFiles)
  }

  @RequiresEdt
  private fun applyResolvedDropContent(
    resolvedDropContent: ResolvedDropContent,
    textToInsert: String?,
    originalSelection: androidx.compose.ui.text.TextRange,
  ) {
    resolvedDropContent.imageAttachments.forEach { queryBoxController.addImageAttachment(it) }

    if (resolvedDropContent.references.isNotEmpty()) {
      val textLength = queryBoxController.queryBoxState.textFieldState.text.length
      // The caret moves to the end first, so references are appended after the existing text
      // rather than placed at the old caret.
      queryBoxController.setSelection(androidx.compose.ui.text.TextRange(textLength, textLength))
      resolvedDropContent.references.forEach { queryBoxController.addReference(it) }
    }

    if (resolvedDropContent.unsupportedFiles.isNotEmpty()) {
      val textLength = queryBoxController.queryBoxState.textFieldState.text.length
      queryBoxController.setSelection(androidx.compose.ui.text.TextRange(textLength, textLength))
      // A space separates the names only when images or references were added. For example, a.bin
      // and b.bin next to one reference insert " a.bin b.bin".
      val prefix =
        if (
          resolvedDropContent.references.isEmpty() &&
            resolvedDropContent.imageAttachments.isEmpty()
        )
          ""
        else " "
      val fileNames = resolvedDropContent.unsupportedFiles.joinToString(" ") { it.name }
      queryBoxController.insertQuery(prefix + fileNames)
    }

    // Text is inserted only when no file or image produced anything. The saved selection is
    // clamped to the current length: a selection of 5..12 in text now 8 long becomes 5..8.
    if (
      resolvedDropContent.imageAttachments.isEmpty() &&
        resolvedDropContent.references.isEmpty() &&
        resolvedDropContent.unsupportedFiles.isEmpty() &&
        textToInsert != null
    ) {
      val textLength = queryBoxController.queryBoxState.textFieldState.text.length
      val start = originalSelection.start.coerceIn(0, textLength)
      val end = originalSelection.end.coerceIn(0, textLength)
      queryBoxController.setSelection(androidx.compose.ui.text.TextRange(start, end))
      queryBoxController.insertQuery(textToInsert)
    }
  }

  /**
   * Shows the drag-and-drop UI while a drag is over the target. The exit, end and drop paths hide
   * it again.
   */
  override fun onEntered(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.showDragAndDropUi = true
  }

  override fun onExited(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.showDragAndDropUi = false
  }

  override fun onEnded(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.showDragAndDropUi = false
  }
}
