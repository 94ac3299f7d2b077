/*
 * Serializable summary holding total, matching and mismatching pair counts plus a report path.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

@Serializable
data class BatchParitySummary(
    val totalPairs: Int,
    val matches: Int,
    val mismatches: Int,
    val reportPath: String
)
