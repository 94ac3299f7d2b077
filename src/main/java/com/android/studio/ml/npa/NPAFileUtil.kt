package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.writeBytes
import java.io.IOException

private val EXCLUDED_DIR_NAMES =
  setOf(".git", ".idea", ".gradle", ".cache", "build", ".cxx", "reports", ".agent")

private const val INPUT_IMAGES_FOLDER = "input_images"

/**
 * Returns the current project directory structure as a string.
 *
 * Returns null if the directory structure doesn't exist or is excluded from the AI exclude service.
 */
internal fun getProjectDirectoryStructure(
  context: ToolContext,
  projectRoot: VirtualFile,
): String? {
  if (!projectRoot.exists() && !projectRoot.isDirectory) {
    return null
  }

  val aiExcludeService = AiExcludeService.getInstance(context.project)
  val status = aiExcludeService.getExclusionStatus(projectRoot)

  // Every status other than ALLOWED hides the whole structure.
  if (status != AiExcludeService.ExclusionStatus.ALLOWED) {
    return null
  }

  val structure = StringBuilder()
  structure.appendLine("Project root: ${projectRoot.path}")

  listDirectory(
    projectRoot,
    projectRoot,
    maxDepth = null,
    structure = structure,
    aiExcludeService = aiExcludeService,
  )

  return structure.toString().trimEnd().ifEmpty { null }
}

/**
 * Returns the contents of the specified files as a list of [Prompt.ContextFile] objects. If the
 * files are not found or are excluded from the AI exclude service, they are skipped.
 *
 * @param context used to get the [Project] instance.
 * @param filePaths list of relative file paths to include in the context.
 * @param projectRoot root directory of the project the file paths are relative to.
 */
internal fun getAdditionalContextFiles(
  context: ToolContext,
  filePaths: List<String>,
  projectRoot: VirtualFile,
): List<Prompt.ContextFile> {
  val aiExcludeService = AiExcludeService.getInstance(context.project)
  val filesToInclude = mutableListOf<Prompt.ContextFile>()

  for (path in filePaths) {
    // Paths that do not resolve under the root are skipped without error.
    val file = projectRoot.findFileByRelativePath(path) ?: continue
    if (!aiExcludeService.isFileExcluded(file)) {
      filesToInclude.add(createContextFile(file))
    }
  }
  return filesToInclude
}

private fun createContextFile(file: VirtualFile): Prompt.ContextFile {
  return Prompt.ContextFile(file, VfsUtil.loadText(file))
}

internal fun listDirectory(
  startDir: VirtualFile,
  projectRoot: VirtualFile,
  maxDepth: Int?,
  structure: StringBuilder,
  aiExcludeService: AiExcludeService,
) {
  val children =
    VfsUtil.getChildren(startDir) { child -> !aiExcludeService.isFileExcluded(child) }
  // Sorting by name keeps the listing order stable between calls.
  children.sortedBy { it.name }.forEach { listDirectoryRecursive(it, projectRoot, 0, maxDepth, structure, aiExcludeService) }
}

private fun listDirectoryRecursive(
  current: VirtualFile,
  projectRoot: VirtualFile,
  depth: Int,
  maxDepth: Int?,
  structure: StringBuilder,
  aiExcludeService: AiExcludeService,
) {
  // Depth starts at 0 for the start directory's children, so maxDepth 1 lists only those entries,
  // and null means no limit. The name filter applies only to directories, so a file named "build"
  // is still listed.
  if (
    (maxDepth != null && depth >= maxDepth) ||
      aiExcludeService.isFileExcluded(current) ||
      (current.isDirectory && EXCLUDED_DIR_NAMES.contains(current.name))
  ) {
    return
  }

  val relativePath = VfsUtil.getRelativePath(current, projectRoot)
  structure.append(relativePath).append(if (current.isDirectory) "/" else "").appendLine()

  if (current.isDirectory) {
    val children =
      VfsUtil.getChildren(current) { child -> !aiExcludeService.isFileExcluded(child) }
    children.sortedBy { it.name }.forEach {
      listDirectoryRecursive(it, projectRoot, depth + 1, maxDepth, structure, aiExcludeService)
    }
  }
}

private suspend fun blobToVfs(
  projectRoot: VirtualFile?,
  imageDir: VirtualFile,
  blob: Blob,
  index: Int,
): VirtualFile? {
  // The file extension is the MIME subtype, so "image/png" at index 3 becomes "image_3.png".
  val extension = blob.mimeType.toString().substringAfter('/')
  val imageFileName = "image_$index.$extension"

  return try {
    writeAction {
      // An existing file with the same name is reused and its bytes overwritten.
      val file = imageDir.findOrCreateChildData(projectRoot, imageFileName)
      file.writeBytes(blob.data)
      file
    }
  } catch (e: IOException) {
    null
  }
}

suspend fun buildPromptWithImageBlobFromContext(context: InvocationContext): Prompt? {
  val projectRoot =
    context.project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
  val imageDirName = INPUT_IMAGES_FOLDER

  val imageDir =
    try {
      // Creating the directory must run inside a write action. A null project root also yields
      // null, which ends the build with no prompt.
      writeAction {
        projectRoot?.findChild(imageDirName) ?: projectRoot?.createChildDirectory(projectRoot, imageDirName)
      }
    } catch (e: IOException) {
      null
    }
      ?: return null

  // New images are numbered after the files already in the image directory.
  val startingIndex =
    imageDir.children
      .filter { it.name.startsWith("image_") }
      .mapNotNull { it.nameWithoutExtension.removePrefix("image_").toIntOrNull() }
      .maxOrNull()
      ?.plus(1) ?: 0
  // Indices continue after the highest existing image index: with image_0 and image_1 already in
  // the directory and 3 attachments, the new files are image_2, image_3 and image_4. A failed write leaves a null
  // file, but its blob is still kept.
  val imageInfos =
    context.imageAttachments.mapIndexed { index, blob ->
      val vfs = blobToVfs(projectRoot, imageDir, blob, startingIndex + index)

      vfs to blob
    }

  return createPromptFromImageInfos(context, imageInfos)
}

/**
 * Creates a [Prompt] that includes the contents of the provided [imageInfos] as a user message.
 *
 * @return the constructed [Prompt], or `null` if the [imageInfos] list is empty.
 */
fun createPromptFromImageInfos(
  context: InvocationContext,
  imageInfos: List<Pair<VirtualFile?, Blob>>,
): Prompt? {
  if (imageInfos.isEmpty()) {
    return null
  }

  val project = context.project
  val builder = PromptBuilderImpl(project)
  builder.userMessage {
    imageInfos.forEach { (vfs, blob) ->
      text("image uri:  ${vfs?.url}", emptyList())
      blob(blob.data, blob.mimeType, emptyList(), emptyMap())
    }
  }
  val prompt = builder.build()

  // Only chunks or context messages that carry files need context sharing enabled; the text and
  // blob chunks built above pass empty file lists.
  check(
    prompt.messages.none { message ->
      message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
        (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
    } || ContextSharingSettingsProvider.isContextSharingAllowed(project)
  ) {
    "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
  }
  return prompt
}
