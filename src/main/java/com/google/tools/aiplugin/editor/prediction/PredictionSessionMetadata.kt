package com.google.tools.aiplugin.editor.prediction

import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.TimeMark

/** How one prediction went: file, model, timing, and the prompt and answer. */
data class PredictionSessionMetadata(
  val path: Path,
  val modelId: String,
  val startWallTimeMs: Long,
  val forced: Boolean,
  val startTimeMark: TimeMark,
  val elapsed: Duration? = null,
  val prompt: String? = null,
  val response: String? = null,
)
