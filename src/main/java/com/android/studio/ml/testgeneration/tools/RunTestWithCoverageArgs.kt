/*
 * The two file paths the agent gives the covered test run tool, decoded with
 * kotlinx.serialization; each may be absolute or relative to the project.
 */
package com.android.studio.ml.testgeneration.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class RunTestWithCoverageArgs(
  @ToolArgument("The test file to run, absolute or relative to the project directory.") val testTarget: String,
  @ToolArgument("The production source file whose line coverage is measured, absolute or relative to the project directory.") val targetSourceFile: String,
)
