/*
 * Shows a row of symbol options waiting for the user's choice, one column per option. Each column
 * asks the controller to fetch that option's image, then reads the controller's `optionImages` and
 * `optionLoadFailures` maps to pick what to draw: error text, a tinted icon, or a spinner.
 * Clicking a column passes the option's name to the payload's selection callback.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text
import androidx.compose.foundation.LocalIndication

@Composable
fun SymbolChoiceGrid(
  state: MaterialIconSearchStatus.WaitingForChoice,
  payload: MaterialIconSearchPayload<*>,
  controller: MaterialIconSearchController,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceEvenly,
    verticalAlignment = Alignment.Top,
  ) {
    state.options.forEach { option ->
      val varString = payload.varString
      // The effect is keyed on both the name and `varString`, so a change to either relaunches the
      // fetch for this option.
      LaunchedEffect(option.name, varString) {
        controller.fetchOptionImageIfNeeded(option.name, varString)
      }

      // The interaction source is remembered per loop position, so hover state belongs to a
      // column's slot in the row rather than to the option name.
      val interactionSource = remember { MutableInteractionSource() }
      val isHovered by interactionSource.collectIsHoveredAsState()

      Column(
        modifier =
          Modifier.weight(1f)
            .background(
              if (isHovered) JewelTheme.globalColors.panelBackground else Color.Transparent,
              RoundedCornerShape(4.dp),
            )
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current) {
              // The safe call makes clicks do nothing when the payload has no selection callback.
              payload.onChoiceSelected?.invoke(option.name)
            }
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        val imageVector = controller.optionImages[option.name]?.first
        val hasError = controller.optionLoadFailures[option.name] == true

        // A recorded failure wins even if an image is also stored for the same name.
        if (hasError) {
          Text(
            SmlBundle.message("sml.studiobot.timeline.agent.tool.findMaterialSymbol.error"),
            modifier = Modifier.size(24.dp),
            color = JewelTheme.globalColors.text.error,
          )
        } else if (imageVector != null) {
          // The painter is rebuilt only when the image vector instance changes, not on every hover
          // recomposition.
          val painter = remember(imageVector) { imageVector.toPainter() }
          Image(
            painter = painter,
            contentDescription = option.name,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(JewelTheme.globalColors.text.normal),
          )
        } else {
          // The spinner shows while no image and no failure are recorded for this name.
          CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }

        Spacer(modifier = Modifier.height(4.dp))
        Text(
          text = option.name,
          style = JewelTheme.defaultTextStyle,
        )
      }
    }
  }
}
