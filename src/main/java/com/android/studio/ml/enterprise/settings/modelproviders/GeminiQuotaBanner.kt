package com.android.studio.ml.enterprise.settings.modelproviders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.android.studio.ml.modelproviders.gemini.QuotaStatusPanel
import com.android.studio.ml.modelproviders.gemini.QuotaUiController
import com.google.studiobot.ui.QuotaBucketUiState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Renders [QuotaStatusPanel] when quota buckets are available.
 *
 * Nothing is rendered when the bucket list is empty or the [QuotaUiController] instance is not available.
 *
 * @param modifier Modifier applied to the [QuotaStatusPanel].
 */
@Composable
fun GeminiQuotaBanner(modifier: Modifier = Modifier) {
  // Unkeyed remember, so the lookup runs once per composition. A null result stays null until this
  // composable leaves and re-enters.
  val uiController = remember { QuotaUiController.getInstance() }
  // The fallback is local and never emitted to, so without a controller the empty check below
  // always returns.
  val bucketsFlow = uiController?.quotaBuckets ?: remember { MutableStateFlow(emptyList<QuotaBucketUiState>()) }
  val buckets = bucketsFlow.collectAsState().value

  if (buckets.isEmpty()) return

  QuotaStatusPanel(buckets = buckets, modifier = modifier)
}
