/*
 * Describes what takes pasted or dropped data. QueryBox asks canDropOrPaste before a drag starts
 * and passes the drag lifecycle callbacks through; the NONE object declines everything.
 */
package com.google.studiobot.ui.querybox

import androidx.compose.ui.draganddrop.DragAndDropEvent
import java.awt.datatransfer.Transferable

/** Takes files, images and text pasted or dropped on the query box. */
interface QueryBoxTransferableTarget {
  fun canDropOrPaste(transferable: Transferable): Boolean

  fun onDrop(event: DragAndDropEvent): Boolean

  fun onPaste(transferable: Transferable): Boolean

  fun onEntered(event: DragAndDropEvent)

  fun onExited(event: DragAndDropEvent)

  fun onEnded(event: DragAndDropEvent)

  /**
   * NONE is QueryBoxState's default target, so an unconfigured box starts no drags and takes no
   * pastes.
   */
  companion object {
    /** Takes nothing. */
    val NONE =
      object : QueryBoxTransferableTarget {
        override fun canDropOrPaste(transferable: Transferable) = false

        override fun onDrop(event: DragAndDropEvent) = false

        override fun onPaste(transferable: Transferable) = false

        override fun onEntered(event: DragAndDropEvent) {}

        override fun onExited(event: DragAndDropEvent) {}

        override fun onEnded(event: DragAndDropEvent) {}
      }
  }
}
