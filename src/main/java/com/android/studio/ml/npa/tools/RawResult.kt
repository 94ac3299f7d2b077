package com.android.studio.ml.npa.tools

/** One TODO/FIXME line as found, before the result limits are applied. */
data class RawResult(
  val absolutePath: String,
  val projectRelativePath: String,
  val line: Int,
  val text: String,
  val repoPath: String,
)
