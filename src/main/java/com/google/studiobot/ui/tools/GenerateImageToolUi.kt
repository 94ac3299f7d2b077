/*
 * Shows a generated image in a tool card, loading it from its file asynchronously and scaling it
 * to fit within 240 dp of height.
 */
package com.google.studiobot.ui.tools

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.google.studiobot.ui.CustomToolUiState
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.InfoText

/** A generated image. */
@Composable
fun GenerateImageToolUi(uiState: CustomToolUiState.GenerateImage) {
  ToolCard(SmlIconsCompose.ToolCalls.image, uiState.title) {
    val file = uiState.imageFile
    // Until the state has an image file, a note shows in place of the image.
    if (file == null) InfoText("No image yet")
    else AsyncImage(model = file, contentDescription = uiState.title, contentScale = ContentScale.Fit, modifier = Modifier.heightIn(max = 240.dp))
  }
}
