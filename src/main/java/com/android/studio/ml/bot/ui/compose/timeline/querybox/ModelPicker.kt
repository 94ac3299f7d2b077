/*
 * Holds composable row contents for the model picker: a notice that new models are available and a
 * manage-models entry.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Places an information icon between an 8 dp and a 6 dp gap, followed by the localized notice
 * text.
 */
private val newModelsAvailableLambda: @Composable RowScope.() -> Unit = {
  Spacer(Modifier.width(8.dp))
  Icon(key = AllIconsKeys.General.BalloonInformation, contentDescription = "")
  Spacer(Modifier.width(6.dp))
  Text(text = SmlBundle.message("sml.studiobot.timeline.query.modelPicker.newModelsAvailable"))
}

/**
 * A 30 dp leading gap comes before the localized label.
 */
private val manageModelsLambda: @Composable RowScope.() -> Unit = {
  Spacer(Modifier.width(30.dp))
  Text(text = SmlBundle.message("sml.studiobot.timeline.query.modelPicker.manageModels"))
}
