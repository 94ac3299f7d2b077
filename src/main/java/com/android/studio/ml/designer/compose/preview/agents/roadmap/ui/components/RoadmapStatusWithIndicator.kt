package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapStepStatus

/**
 * Row showing status indicator followed by status text in title style.
 *
 * @param status The step status to display
 * @param color Color for the status text and indicator
 * @param fontWeight Font weight for the status text (defaults to SemiBold)
 */
@Composable
fun RoadmapStatusWithIndicator(
    status: RoadmapStepStatus,
    color: Color,
    fontWeight: FontWeight? = FontWeight.SemiBold,
) {
    // Indicator and label sit 6 dp apart and are centred vertically, so an indicator and a line of
    // text of different heights still line up.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoadmapStatusIndicator(status = status, color = color, isInHeader = true)
        // A null fontWeight does not mean unweighted text: RoadmapText falls back to the Title
        // style's own weight, so passing null drops only the SemiBold default.
        RoadmapText(
            text = status.label,
            style = RoadmapTextStyle.Title,
            color = color,
            fontWeight = fontWeight,
        )
    }
}
