/*
 * Defines the composable title content for the options popup, showing localized text from
 * SmlBundle.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.Composable
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.ui.component.Text

private val optionsPopupTitleLambda = @Composable {
  Text(text = SmlBundle.message("sml.studiobot.timeline.query.optionsPopup.title"))
}
