package com.google.tools.aiplugin.editor.prediction

import kotlinx.coroutines.channels.ReceiveChannel

/** Watches documents and reports their changes to a predictor. */
interface ChangeTracker {
  /** Starts watching; the changes come in order through the channel. */
  fun start(): ReceiveChannel<DocumentChange>

  /** Forgets what it kept of the edits [ids] (the history dropped them). */
  fun clear(ids: List<Int>)
}
