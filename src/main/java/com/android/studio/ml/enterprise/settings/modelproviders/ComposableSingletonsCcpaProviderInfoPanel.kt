package com.android.studio.ml.enterprise.settings.modelproviders

import androidx.compose.runtime.Composable
import com.android.studio.ml.ui.compose.modelprovider.GeminiUserTierInfoPanel

// Composable lambdas shown in the CCPA provider info panel.
internal object `ComposableSingletons$CcpaProviderInfoPanelKt` {

  /**
   * Shows the user tier details for the CCPA provider.
   */
  internal val userTierInfoPanel: @Composable () -> Unit = {
    GeminiUserTierInfoPanel()
  }

  /**
   * Renders nothing when there are no quota buckets.
   */
  internal val quotaBanner: @Composable () -> Unit = {
    GeminiQuotaBanner()
  }
}
