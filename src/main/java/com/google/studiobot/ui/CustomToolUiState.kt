package com.google.studiobot.ui

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.google.studiobot.agentsdk.trajectory.StepStatus
import java.io.File

/** What a tool's presenter shows in its timeline card. */
sealed interface CustomToolUiState {
  /** A read_file call: the file (an image file when [blob] holds one) and the lines read. */
  data class ReadFile(
    val title: String,
    val status: StepStatus,
    val isError: Boolean,
    val absolutePath: String,
    val displayName: String,
    val fileIcon: KeyedIcon?,
    val startLine: Int?,
    val endLine: Int?,
    val blob: File? = null,
  ) : CustomToolUiState {
    val imageFile: File?
      get() = blob

    val displayFileName: String
      get() = displayName
  }
}
