/*
 * Displays a previous and a current screenshot in one of several comparison modes in a Compose UI.
 * ComparisonView keeps the selected mode in remembered state and draws ComparisonTabs above the
 * content; the tabs report clicks through a callback that writes that state. Each mode then
 * renders one or two ImagePanels, or a diff image built by ImageUtils.createDiffImage. ImagePanel
 * turns a BufferedImage into a painter once per image and caps the drawn size with maximum width
 * and height bounds.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.android.tools.adtui.ImageUtils

import java.awt.image.BufferedImage

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

@Composable
fun ComparisonView(previousImage: BufferedImage, currentImage: BufferedImage) {
  // Starts on NEW, so the current image shows first; the selection survives recomposition but
  // resets if this composable leaves the composition.
  var viewMode by remember { mutableStateOf(ScreenshotViewMode.NEW) }

  Column(Modifier.fillMaxWidth()) {
    ComparisonTabs(selectedMode = viewMode, onModeSelected = { viewMode = it })
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
      when (viewMode) {
        ScreenshotViewMode.PREVIOUS ->
          ImagePanel(previousImage, Modifier.padding(16.dp), title = "", maxHeight = 600.dp, maxWidth = 600.dp)

        ScreenshotViewMode.NEW ->
          ImagePanel(currentImage, Modifier.padding(16.dp), title = "", maxHeight = 600.dp, maxWidth = 600.dp)

        ScreenshotViewMode.SPLIT_VIEW -> {
          Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
          ) {
            // No maxHeight is passed, so the 400.dp default applies; two 300.dp panels plus the
            // 24.dp gap need at most 624.dp of width.
            ImagePanel(previousImage, Modifier, title = "Previous", maxWidth = 300.dp)
            ImagePanel(currentImage, Modifier, title = "New", maxWidth = 300.dp)
          }
        }

        ScreenshotViewMode.DIFF -> {
          // Keyed on both images, so recompositions reuse the diff; because it sits inside the
          // DIFF branch, switching to another mode forgets it and coming back recomputes it.
          val diffImage = remember(previousImage, currentImage) { ImageUtils.createDiffImage(previousImage, currentImage) }
          // maxWidth is left at its 600.dp default here.
          ImagePanel(diffImage, Modifier.padding(16.dp), title = "", maxHeight = 600.dp)
        }
      }
    }
  }
}

@Composable
private fun ComparisonTabs(selectedMode: ScreenshotViewMode, onModeSelected: (ScreenshotViewMode) -> Unit) {
  val normalTextColor = JewelTheme.globalColors.text.normal
  val inactiveTextColor = JewelTheme.globalColors.text.disabled
  val borderColor = JewelTheme.globalColors.borders.normal
  val indicatorColor = JewelTheme.globalColors.outlines.focused
  Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
    // Drawn before the tab row so the selected tab's 3.dp indicator paints over this 1.dp bottom
    // line.
    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(1.dp).background(borderColor))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
      // One tab per enum entry, in declaration order.
      ScreenshotViewMode.entries.forEach { mode ->
        val selected = selectedMode == mode
        // IntrinsicSize.Max sizes the column to its label plus padding, so the indicator's
        // fillMaxWidth spans the label width rather than the whole row.
        Column(
          modifier = Modifier.width(IntrinsicSize.Max).clickable { onModeSelected(mode) }.pointerHoverIcon(PointerIcon.Hand),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Spacer(Modifier.height(12.dp))
          Text(
            mode.displayText,
            color = if (selected) normalTextColor else inactiveTextColor,
            softWrap = false,
            maxLines = 1,
            style = JewelTheme.typography.medium,
            modifier = Modifier.padding(horizontal = 12.dp),
          )
          Spacer(Modifier.height(12.dp))
          // Unselected tabs keep a transparent bar of the same height, so changing the selection
          // does not shift the layout.
          Box(
            Modifier.height(3.dp)
              .fillMaxWidth()
              .background(if (selected) indicatorColor else Color.Transparent)
          )
        }
      }
    }
  }
}

@Composable
private fun ImagePanel(image: BufferedImage, modifier: Modifier, title: String, maxHeight: Dp = 400.dp, maxWidth: Dp = 600.dp) {
  val textColor = JewelTheme.globalColors.text.normal
  // Keyed on the image, so the painter is rebuilt only when a different BufferedImage is passed.
  val painter = remember(image) { image.toPainter() }
  Column(modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    // An empty title skips the label and, below, yields a null contentDescription; every
    // single-image and diff panel above passes an empty title.
    if (title.isNotEmpty()) Text(title, color = textColor, style = JewelTheme.typography.medium, modifier = Modifier.padding(bottom = 8.dp))
    // heightIn and widthIn set only upper bounds, so an image smaller than them keeps its own
    // size.
    Image(
      painter = painter,
      contentDescription = title.ifEmpty { null },
      modifier = Modifier.background(JewelTheme.globalColors.panelBackground).heightIn(max = maxHeight).widthIn(max = maxWidth),
    )
  }
}
