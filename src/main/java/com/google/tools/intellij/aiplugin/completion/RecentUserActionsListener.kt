package com.google.tools.intellij.aiplugin.completion

import com.google.tools.aiplugin.editor.prediction.ChangeTracker
import com.google.tools.aiplugin.editor.prediction.Diff
import com.google.tools.aiplugin.editor.prediction.DocumentChange
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The user's recent edits of [editor]'s document, handed to a next-edit predictor as changes: the
 * document's text when first edited, then each edit as a diff.
 */
class RecentUserActionsListener(private val editor: Editor) : DocumentListener, ChangeTracker, Disposable {
  private val changes = Channel<DocumentChange>(Channel.UNLIMITED)
  private var nextId = 0
  private var created = false

  /** Set while the session itself changes the document (accepting a suggestion), which is no user edit. */
  @Volatile var isApplyingSuggestion = false

  private val path: String get() = editor.virtualFile?.path ?: "untitled"

  override fun start(): ReceiveChannel<DocumentChange> = changes

  override fun clear(ids: List<Int>) {}

  override fun documentChanged(event: DocumentEvent) {
    if (isApplyingSuggestion) return
    val after = event.document.text
    val before =
      after.substring(0, event.offset) + event.oldFragment + after.substring(event.offset + event.newFragment.length)
    if (!created) {
      created = true
      changes.trySend(DocumentChange.Create(nextId++, Diff.Header(path), before))
    }
    changes.trySend(DocumentChange.Delta(nextId++, Diff.between(path, before, after)))
  }

  override fun dispose() {
    changes.close()
  }
}
