package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.icons.ToolIconEnum
import java.io.File

/** A read_file call as the timeline shows it: the file, the lines read and, for an image, its blob. */
data class ReadFilePayload(
  override val args: Args,
  val displayName: String? = null,
  val blob: Blob? = null,
) : ToolCallPayload<ReadFilePayload.Args> {
  /** The file read and its line range (1-based; -1 for the whole file). */
  data class Args(val absolutePath: String, val startLine: Int = -1, val endLine: Int = -1)

  override val icon: ToolIconEnum
    get() = ToolIconEnum.READ

  override val runningDisplayText: String
    get() = "Reading ${displayName ?: File(args.absolutePath).name}"

  override val completedDisplayText: String
    get() = "Read ${displayName ?: File(args.absolutePath).name}"
}
