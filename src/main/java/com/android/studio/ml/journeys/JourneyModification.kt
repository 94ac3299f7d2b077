package com.android.studio.ml.journeys

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key

/** Set on a journey file's document while the journey editor changes it. */
val JOURNEY_MODIFICATION: Key<Boolean> = Key.create("journeys.editor.modification")

/** Runs the journey editor's change [block] on [document] (marked as such while it runs), then saves the file. */
fun <T> withJourneyModification(document: Document, block: () -> T): T {
  document.putUserData(JOURNEY_MODIFICATION, true)
  try {
    return block()
  } finally {
    document.putUserData(JOURNEY_MODIFICATION, null)
    FileDocumentManager.getInstance().saveDocument(document)
  }
}
