/*
 * Declares the generate_image agent tool. The annotations tell the model where each kind of image
 * is saved and what is returned, and GenerateImageToolHandler does the work.
 */
package com.android.studio.ml.npa.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult

@ToolDescription(
  summary = "Generates an image: a UI design mockup of the app, or a drawable resource.",
  description = "A UI design is saved under input_images/ of the project; other images under app/src/main/res/drawable/.",
)
@ToolResult(description = "The absolute path of a UI design image, or the resource id of a drawable.")
class GenerateImageTool : Tool<GenerateImageArgs> {
  override val name = "generate_image"

  /**
   * A new handler is made for every call, with that call's context and arguments.
   */
  override fun createHandler(context: ToolContext, args: GenerateImageArgs): ToolHandler = GenerateImageToolHandler(context, args)
}
