package com.google.tools.aiplugin.editor.prediction

/** What a [ChangeTracker] saw happen to a document. */
sealed class DocumentChange {
  /** The document changed by [diff]; [id] numbers the edit. */
  data class Delta(val id: Int, val diff: Diff) : DocumentChange()

  /** A document with [content] was first seen. */
  data class Create(val id: Int, val header: Diff.Header, val content: String) : DocumentChange()

  /** The document of [path] went away. */
  data class Remove(val path: String) : DocumentChange()

  object Clear : DocumentChange()
}
