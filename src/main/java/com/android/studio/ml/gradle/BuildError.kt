package com.android.studio.ml.gradle

import com.intellij.build.events.MessageEvent
import com.intellij.openapi.vfs.VirtualFile

/** One problem a build reported in a file: where, how severe, and what. */
data class BuildError(
  val filename: String,
  val line: Int?,
  val column: Int?,
  val severity: MessageEvent.Kind,
  val message: String,
  val virtualFile: VirtualFile? = null,
) {
  fun isError(): Boolean = severity == MessageEvent.Kind.ERROR
}
