/*
 * Draws one block per quota bucket, stacked in a column: the model name, a 6 dp usage bar, and a
 * row with the used percentage and the reset time. All text comes ready-made from each
 * QuotaBucketUiState, and an empty list draws an empty column.
 */
package com.android.studio.ml.modelproviders.gemini

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.QuotaBucketUiState
import org.jetbrains.jewel.ui.component.Text

/** The user's quota buckets: for each, the model, a bar of the share used, and when it resets. */
@Composable
fun QuotaStatusPanel(buckets: List<QuotaBucketUiState>, modifier: Modifier = Modifier) {
  Column(modifier) {
    buckets.forEach { bucket ->
      Text(bucket.modelDisplayName)
      // The grey outer box is the full-width track, and the blue inner box is the used share drawn
      // over it from the start.
      Box(Modifier.fillMaxWidth().height(6.dp).background(Color(0xFFE0E0E0))) {
        // The fraction is clamped to 0..1, so an overused 1.2 fills the track exactly and a
        // negative value draws nothing; 0.35 fills 35% of the width.
        Box(Modifier.fillMaxWidth(bucket.consumedFraction.coerceIn(0f, 1f)).height(6.dp).background(Color(0xFF1A73E8)))
      }
      // The bottom padding is the gap that separates one bucket from the next.
      Row(Modifier.padding(bottom = 8.dp)) {
        Text(bucket.consumedPercentText)
        Spacer(Modifier.width(8.dp))
        Text(bucket.resetInText)
      }
    }
  }
}
