/*
 * Holds composable lambdas as vals of one object, so each lambda is created once and the same
 * instance is read on every access.
 */
package com.android.studio.ml.enterprise.settings.modelproviders

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.enterprise.GiasEnterpriseBundle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Tooltip text and browse icon used by the GCP project selection panel.
internal object `ComposableSingletons$GeminiGcpProjectSelectionPanelKt` {

  internal val browseTooltip: @Composable () -> Unit = {
    Text(GiasEnterpriseBundle.message("sml.gcp.project.selection.settings.browse.tooltip"))
  }

  /**
   * The content description reuses the tooltip's message key, so screen readers announce the same
   * text the tooltip shows; changing one key alone would make them differ.
   */
  internal val browseIcon: @Composable () -> Unit = {
    Icon(
      key = AllIconsKeys.General.OpenDisk,
      contentDescription = GiasEnterpriseBundle.message("sml.gcp.project.selection.settings.browse.tooltip"),
      modifier = Modifier.size(16.dp),
    )
  }
}
