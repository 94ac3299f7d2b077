/*
 * Serializable timeline entry for an analyze_file call, stored under the serial name
 * AnalyzePayload. Its icon and its running and completed texts show only the file name from the
 * argument path.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("AnalyzePayload")
data class AnalyzePayload(override val args: AnalyzeFileToolArgs) : ToolCallPayload<AnalyzeFileToolArgs> {
  override val icon: ToolIconEnum
    get() = ToolIconEnum.ANALYZE

  /**
   * File(...).name keeps only the last path segment, e.g. Foo.kt for /src/Foo.kt.
   */
  override val runningDisplayText: String
    get() = "Analyzing ${File(args.absolutePath).name}"

  override val completedDisplayText: String
    get() = "Analyzed ${File(args.absolutePath).name}"
}
