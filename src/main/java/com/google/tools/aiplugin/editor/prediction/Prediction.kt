package com.google.tools.aiplugin.editor.prediction

import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path

/** A predicted next edit of the file at [path], made for its edit [stamp]. */
data class Prediction(
  val reason: String,
  val path: Path,
  val stamp: Int,
  val diff: Diff,
  val editScript: List<Differ.Edit>,
  val durationMs: Long,
)

internal val logger: Logger = Logger.getInstance("#com.google.tools.aiplugin.editor.prediction")
