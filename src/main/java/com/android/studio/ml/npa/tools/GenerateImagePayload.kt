package com.android.studio.ml.npa.tools

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.data.Blob

/** The image-generation call: its arguments, then the model used, the image and where it was saved. */
data class GenerateImagePayload(
  override val args: GenerateImageArgs,
  val modelId: String? = null,
  val generatedImageBlob: Blob? = null,
  val filePath: String? = null,
) : ToolCallPayload<GenerateImageArgs> {
  override val runningDisplayText: String
    get() = "Generating image ${args.imageName}"

  override val completedDisplayText: String
    get() = filePath?.let { "Generated $it" } ?: "Image not generated"
}
