package com.google.studiobot.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.ReadFileOutlineToolPayloadPresenter
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The outline of a file; a click on a declaration opens the file at its line. */
@Composable
fun ReadFileOutlineToolUi(uiState: CustomToolUiState.ReadFileOutline, presenter: ReadFileOutlineToolPayloadPresenter) {
  ToolCard(AllIconsKeys.Actions.ListFiles, uiState.title) {
    uiState.entries.forEach { entry -> ToolCardLine(entry.text, Modifier.clickable { presenter.navigateToLine(entry.line) }) }
  }
}
