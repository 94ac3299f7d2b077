package com.android.studio.ml.backends.local.gemma

/** Where the files of a local model stand. */
sealed class ModelStatus {
  object NotDownloaded : ModelStatus()

  /** Downloading; [bytes] are in so far. */
  data class Downloading(val bytes: Long) : ModelStatus()

  object Ready : ModelStatus()

  /** The download failed on attempt [attemptNumber] (0 for the first). */
  data class Error(val message: String, val attemptNumber: Int = 0) : ModelStatus()
}

/** The status as the settings table shows it, for a model of about [size] bytes. */
fun ModelStatus.toLabelText(size: Long): String =
  when (this) {
    ModelStatus.NotDownloaded -> "Not downloaded (${size / 1_000_000_000.0} GB)".replace(".0 GB", " GB")
    is ModelStatus.Downloading -> "Downloading… ${(bytes * 100 / size.coerceAtLeast(1)).coerceIn(0, 99)}%"
    ModelStatus.Ready -> "Ready"
    is ModelStatus.Error -> "Error: $message"
  }

/** The icon of the status in the settings table; none while not downloaded. */
fun ModelStatus.toIcon(): javax.swing.Icon? =
  when (this) {
    ModelStatus.NotDownloaded -> null
    is ModelStatus.Downloading -> com.intellij.icons.AllIcons.Actions.Download
    ModelStatus.Ready -> com.intellij.icons.AllIcons.General.GreenCheckmark
    is ModelStatus.Error -> com.intellij.icons.AllIcons.General.Error
  }
