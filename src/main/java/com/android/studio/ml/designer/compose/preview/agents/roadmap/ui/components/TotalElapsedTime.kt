/*
 * Shows the run's active time as a single line of text: the summary state reports its active
 * duration at the provider's current time, formatDuration renders it, and the bundle's elapsed
 * message, lowercased, is appended.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.intl.Locale

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapUiState
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.getActiveDuration

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A composable that displays the total active time of the roadmap run.
 */
@Composable
internal fun TotalElapsedTime(uiState: RoadmapUiState.Summary, currentTimeProvider: () -> Long) {
    val locale = Locale.current.platformLocale
    // The provider is read once per composition.
    val elapsedMillis = uiState.getActiveDuration(currentTimeProvider())
    // The result is taken as milliseconds, so 125000 becomes "02m 05s".
    val elapsedTimeDisplay = formatDuration(elapsedMillis.toDuration(DurationUnit.MILLISECONDS))
    // Lowercasing uses the Compose locale, not the JVM default.
    val totalElapsedMarker = StudioGeminiBundle.message("designer.ml.roadmap.sidebar.elapsed").lowercase(locale)
    RoadmapText(
        text = "$elapsedTimeDisplay $totalElapsedMarker",
        style = RoadmapTextStyle.StepDescription,
        maxLines = 1
    )
}
