/*
 * The arguments the agent gives generate_image. The type decides where the image goes, and the
 * width and height apply to drawables only.
 */
package com.android.studio.ml.npa.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class GenerateImageArgs(
  @ToolArgument(description = "UI_DESIGN for a mockup of the app's screens (saved under input_images), ICON or ILLUSTRATION for a drawable resource.")
  val imageType: ImageType,
  @ToolArgument(description = "The file name without extension; for a drawable, a valid Android resource name.")
  val imageName: String,
  @ToolArgument(description = "What the image shows.")
  val imageContentDescription: String,
  @ToolArgument(description = "The visual style of the image.")
  val imageStyle: String = "",
  @ToolArgument(description = "Width in pixels (drawables).")
  val imageWidth: Int = 512,
  @ToolArgument(description = "Height in pixels (drawables).")
  val imageHeight: Int = 512,
)
