package com.google.studiobot.agentsdk.tools

import com.android.tools.idea.studiobot.DiffInfo

/** The payload of a call that edits one file: the file, the diff, and what the critic found. */
interface FileEditToolPayload<T> : ToolCallPayload<T> {
  val absolutePath: String
  val diffInfo: DiffInfo?
  val displayFileName: String?
  val criticResult: CriticResult?
  val isNewFile: Boolean

  /** Whether the edit deletes the file. */
  val isDeletion: Boolean
    get() = false

  /** The first line the edit changes, or -1. */
  val firstEditLine: Int
}
