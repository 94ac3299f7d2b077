/*
 * Runs one agent tool call that asks a Gemini model for an image and saves each PNG or JPEG it
 * returns into the project. The run method first records the arguments in the step payload. It
 * then builds a one-message text prompt, worded by image type, and picks the model from a Studio
 * flag. Finally it collects the model output, writing each image blob under the project root
 * inside a write command. Each saved image replaces the payload with the model id, blob and file
 * path, and the collected result lines become a success response; if no image was saved, or
 * generation failed, the step gets an error response instead.
 */
package com.android.studio.ml.npa.tools

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.aistudio.GeminiModel
import com.android.studio.ml.aistudio.GeminiModels
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach

/**
 * Keeps the tool context, whose project and blob factory are used, together with the arguments of
 * a single call.
 */
@StabilityInferred(parameters = 0)
class GenerateImageToolHandler(val context: ToolContext, private val args: GenerateImageArgs) :
  ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // Set before any check, so the step shows its arguments even when an early return leaves only
    // an error response.
    step.updatePayload(GenerateImagePayload(args))

    val project = context.project
    val projectDir = project.basePath
    // The base path is the root that the later write command resolves its relative target
    // directory against.
    if (projectDir == null) {
      step.response = Response.error("No project base path", ToolExecutionStatus.ERROR_OCCURRED)
      return
    }

    val contentDescription =
      when (args.imageType) {
        // UI designs get long fixed instructions followed by name, description and style; any
        // other type gets a short prompt that also carries width and height. trimMargin strips
        // everything up to each leading '|'.
        ImageType.UI_DESIGN ->
          """
                |The goal for this generation is to create a high-fidelity Android UI design that will serve as the absolute source of truth for a Coder Agent to prototype and build the application.
                |
                |Create exactly 1 image consisting of the UI designs required to build the app. By default, focus exclusively on a standard smartphone view. However, if the "UI Design Description" provided below explicitly mentions a "tablet" or a "foldable" device, you must also include those form factors adapted and displayed side-by-side with the smartphone view.
                |
                |Arrange the required devices side-by-side facing directly forward in a straight-on front view. Perfectly flat straight camera angle, no 3D tilt, no perspective, perpendicular to the camera. GENERATE ONLY THE UI DESIGN. DO NOT HAVE ANYTHING ELSE IN THE IMAGES—no hands, no environments, no decorative elements, just the pure UI screens against a solid background.
                |
                |The adaptive UI showcases an 'Expressive' design language featuring vibrant colors and truly edge-to-edge layouts with content flowing behind transparent status and navigation bars, spacious padding, and large corner radii. The clean and accessible interface utilizes Material Symbols Rounded icons and Expressive components like Carousel layouts, SplitButtons, and Large Floating Action Buttons with visually dynamic elements implying fluid MotionScheme physics.
                |
                |Apply these guidelines to the following UI Design concept:
                |
                |UI Design Name: ${args.imageName}
                |UI Design Description: ${args.imageContentDescription}
                |UI Design Style: ${args.imageStyle}
                """
            .trimMargin()

        else ->
          """
                |Generate an image ${args.imageName} with size ${args.imageWidth}*${args.imageHeight} pixels,
                |**in the style of ${args.imageStyle}**.
                |The image should match the description: ${args.imageContentDescription}.
                """
            .trimMargin()
      }

    val promptBuilder: PromptBuilder = PromptBuilderImpl(project)
    // The prompt has exactly one user message, and the text is added with an empty file list.
    promptBuilder.userMessage { text(contentDescription, emptyList()) }
    val finalPrompt: Prompt = promptBuilder.build()

    // Files in the prompt that were not attached by the user require context sharing consent.
    val usesAnyFiles =
      finalPrompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }

    // error throws IllegalStateException here, outside the try below, so run ends by throwing
    // rather than by setting a response.
    if (usesAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      error(
        "User has not enabled context sharing. This setting must be checked before building a " +
          "prompt that used any files as context."
      )
    }

    val model =
      try {
        // UI_DESIGN reads the mockup model flag and every other type the icon model flag. The API
        // key provider is a lambda that fetches the key from GeminiApiKeyService.
        if (args.imageType == ImageType.UI_DESIGN) {
          GeminiModel(
            GeminiModels.fromId(StudioFlags.NPA_MOCKUP_IMAGE_GENERATION_MODEL_NAME.get()),
            apiKeyProvider = { GeminiApiKeyService.getInstance().geminiApiKey },
          )
        } else {
          GeminiModel(
            GeminiModels.fromId(StudioFlags.NPA_ICON_IMAGE_GENERATION_MODEL_NAME.get()),
            apiKeyProvider = { GeminiApiKeyService.getInstance().geminiApiKey },
          )
        }
      } catch (e: IllegalArgumentException) {
        // An IllegalArgumentException raised while building the model, such as for an id that
        // fromId rejects, becomes an error response.
        step.response = Response.error(e.message ?: "Unknown error", ToolExecutionStatus.ERROR_OCCURRED)
        return
      }

    try {
      val resultPathList = mutableListOf<String>()
      val config = GenerationConfig(streaming = false)
      // Only blob parts are kept and text parts are dropped. Because of flowOn, the onEach body
      // runs on Dispatchers.IO.
      model
        .generateContent(finalPrompt, config)
        .filterIsInstance<Content.BlobContent>()
        .onEach { blobContent ->
          val extension =
            when (blobContent.blob.mimeType) {
              // Any other MIME type is skipped without writing a file or adding a result line.
              MimeType.PNG -> "png"
              MimeType.JPEG -> "jpg"
              else -> return@onEach
            }

          val relativeDir =
            when (args.imageType) {
              // Other types go into the app module's drawable directory, which is why their result
              // line names R.drawable followed by the image name.
              ImageType.UI_DESIGN -> "input_images"
              else -> "app/src/main/res/drawable"
            }

          // VFS writes need a write action, and this one runs as a command on the project. It
          // yields null if the root cannot be found or the directory cannot be created.
          val fileVf =
            WriteCommandAction.runWriteCommandAction(
              context.project,
              Computable<VirtualFile?> {
                val localFS = LocalFileSystem.getInstance()
                val projectRoot = localFS.findFileByPath(projectDir) ?: return@Computable null
                val targetDir = VfsUtil.createDirectoryIfMissing(projectRoot, relativeDir)
                if (targetDir == null) return@Computable null

                // An existing file with the same name is reused and overwritten. For example, two
                // PNG blobs for "logo" both write logo.png, and two result lines are added.
                var file = targetDir.findChild(args.imageName + "." + extension)
                if (file == null) {
                  file =
                    targetDir.createChildData(this@GenerateImageToolHandler, args.imageName + "." + extension)
                }
                // Writes the raw blob bytes exactly as the model returned them.
                file.setBinaryContent(blobContent.blob.data)
                file
              },
            )

          // Nothing was written, so neither the payload nor the results change.
          if (fileVf == null) return@onEach

          // The bytes are wrapped through the context's blob factory before being attached to the
          // payload.
          val blob = context.blobFactory.createBlob(blobContent.blob.data, blobContent.blob.mimeType.mimeType)
          // Copying keeps the args and any other fields of the current payload. If the payload is
          // not a GenerateImagePayload, a fresh one is built from args.
          val newPayload =
            (step.payload as? GenerateImagePayload)?.copy(
              modelId = model.config().id,
              generatedImageBlob = blob,
              filePath = fileVf.path,
            )
              ?: GenerateImagePayload(
                args = args,
                modelId = model.config().id,
                generatedImageBlob = blob,
                filePath = fileVf.path,
              )
          step.updatePayload(newPayload)

          // UI designs report the absolute file path, and other images report the resource id they
          // became.
          if (args.imageType == ImageType.UI_DESIGN) {
            resultPathList.add("UI design image absolute path: ${fileVf.path}")
          } else {
            resultPathList.add("Resource id: R.drawable.${args.imageName}")
          }
        }
        .flowOn(Dispatchers.IO)
        .collect()

      // An empty list means no PNG or JPEG blob was saved.
      if (resultPathList.isEmpty()) {
        step.response = Response.error("No image generated", ToolExecutionStatus.ERROR_OCCURRED)
        return
      }

      // joinToString uses the default ", " separator, so several images give one comma-separated
      // message.
      step.response = Response.success(resultPathList.joinToString())
    } catch (e: StatusRuntimeException) {
      // A status exception from the model call becomes an error response that carries its status.
      step.response = Response.error("${e.status}: ${e.message}", ToolExecutionStatus.ERROR_OCCURRED)
    } catch (e: CancellationException) {
      // Rethrown so that coroutine cancellation propagates instead of being turned into an error
      // response by the catch below.
      throw e
    } catch (e: Exception) {
      // Any other failure from generation or file writing is reported as an error response with
      // its message.
      step.response =
        Response.error(
          "The generate image request resulted in an error: ${e.message}",
          ToolExecutionStatus.ERROR_OCCURRED,
        )
    }
  }
}
