package com.android.studio.ml.bot.context

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.util.projectRelativePath
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isFile
import com.intellij.project.stateStore
import icons.SmlIconsCompose
import java.io.IOException
import java.nio.file.InvalidPathException
import java.nio.file.Paths

/**
 * Chat context provider that adds AGENTS.md files and any files referenced in them to the chat
 * context. The AGENTS.md files are discovered by traversing up the directory tree from the currently
 * active file and by looking at the project root.
 */
class AgentsMdContextProvider : ChatContextProvider, AgentsMdFileProvider {
  private val logger = thisLogger()

  override suspend fun getContextDrawerDisplayInfo(project: Project): ContextDrawerDisplayInfo? {
    if (!StudioBotFlags.instance.useAgentsMdContext()) {
      return null
    }
    val title = SmlBundle.message("sml.studiobot.context.provider.agents.md.files")
    val icon = SmlIconsCompose.AgentContext
    val description = SmlBundle.message("sml.studiobot.context.provider.agents.md.tooltip")
    return ContextDrawerDisplayInfo(
      title,
      null,
      icon,
      0,
      true,
      description
    )
  }

  override suspend fun getContext(project: Project): Collection<Attachment> {
    if (StudioBotFlags.instance.useAgentsMdContext()) {
      val appsettings = service<StudioBotAppSettings>()
      if (appsettings.isContextSharingEnabled(project)) {
        // A set, so a file returned by more than one provider is attached only once.
        val agentsMdFiles = mutableSetOf<VirtualFile>()
        for (agentsMdFileProvider in EP_NAME.extensionList) {
          val agentsMds = agentsMdFileProvider.getAgentsMdFiles(project)
          agentsMdFiles.addAll(agentsMds)
        }
        return agentsMdFiles.map {
          val path = it.toNioPath()
          val fileName = it.projectRelativePath(project)
          Attachment.TextFile(path, false, fileName, elideFiles = true)
        }
      } else {
        return emptyList()
      }
    } else {
      return emptyList()
    }
  }

  override suspend fun getAgentsMdFiles(project: Project): List<VirtualFile> {
    val agentsMds = mutableSetOf<VirtualFile>()
    // Collect AGENTS.md files in the current file hierarchy and referenced files first.
    FileEditorManager.getInstance(project).selectedEditor?.file?.let {
      collectAgentsMdsInCurrentFileHierarchy(project, it, agentsMds)
    }
    // Collect AGENTS.md files and referenced files at the project root next.
    collectAgentsMdsFromRoot(project, agentsMds)

    // Order follows insertion: the nearest directory's file comes first, then its ancestors, then
    // the project root. A root file already found in the hierarchy is not added twice.
    return agentsMds.toList()
  }

  /** Adds AGENTS.md files from the current file's hierarchy and the files they reference. */
  private suspend fun collectAgentsMdsInCurrentFileHierarchy(
    project: Project,
    startFile: VirtualFile,
    agentsMds: MutableSet<VirtualFile>
  ) {
    // A start file with no parent leaves this null, so no directory is searched.
    var currentDirectory = (if (startFile.isDirectory) startFile else startFile.parent)?.canonicalFile
    // The findChild lookups and the document reads are done under a read action.
    runReadAction {
      while (currentDirectory != null) {
        // Only one agent file is taken per directory: the first name in AGENT_FILE_NAMES order
        // that exists there.
        val agentsMd = AGENT_FILE_NAMES.firstNotNullOfOrNull { currentDirectory?.findChild(it) }
        if (agentsMd == null) {
          currentDirectory = currentDirectory?.parent?.canonicalFile
        } else {
          // Stops the upward walk once an AGENTS.md comes back as already seen or has no canonical
          // form.
          if (!processAgentsMdFile(project, agentsMd, agentsMds)) {
            break
          }
          currentDirectory = currentDirectory?.parent?.canonicalFile
        }
      }
    }
  }

  /** Adds the AGENTS.md file at the project root, if present, and the files it references. */
  private suspend fun collectAgentsMdsFromRoot(
    project: Project,
    agentsMds: MutableSet<VirtualFile>
  ) {
    val projectRoot = findProjectBaseDir(project)?.canonicalFile
    runReadAction {
      if (projectRoot != null) {
        val agentsMd = AGENT_FILE_NAMES.firstNotNullOfOrNull { projectRoot.findChild(it) }
        if (agentsMd != null) {
          processAgentsMdFile(project, agentsMd, agentsMds)
        }
      }
    }
  }

  /**
   * Given a virtual file, resolves it to its canonical file and, if that is not a directory, adds
   * it and any other files referenced in it to the accumulated set. Only canonical files are added
   * so that no one file is referenced twice through a symlink.
   * This function returns true if processing of other AGENTS.md files should be continued and false
   * otherwise. The file won't be added and processing will be halted once a file with a canonical
   * path is encountered multiple times. This is to detect cyclic references through symbolic links
   * and prevent them from causing an infinite loop.
   */
  private fun processAgentsMdFile(
    project: Project,
    agentsMd: VirtualFile,
    agentsMds: MutableSet<VirtualFile>
  ): Boolean {
    // A file with no canonical form counts as a stop signal, which ends the hierarchy walk.
    val canonicalAgentsMd = agentsMd.canonicalFile ?: return false
    if (!canonicalAgentsMd.isDirectory) {
      if (!agentsMds.add(canonicalAgentsMd)) {
        // Already processed and added this AGENTS.md file, so stopping here to
        // prevent cyclic recursion.
        return false
      }
      val referencedFiles = findReferencedFiles(project, canonicalAgentsMd)
      // Referenced files are added without being scanned for their own '@' references, so only one
      // level of references is followed.
      agentsMds.addAll(referencedFiles)
    }
    return true
  }

  /**
   * Looks for files referenced by an AGENTS.md file by searching for '@path' occurrences. Finds
   * only .md files that are within the given project and within the filesystem. In addition, this
   * also ensures that the returned list only contains canonical files so that no one file is
   * referenced twice through a symlink.
   */
  fun findReferencedFiles(project: Project, file: VirtualFile): List<VirtualFile> {
    val content =
      try {
        runReadAction {
          val document = FileDocumentManager.getInstance().getDocument(file)
          return@runReadAction document?.text
        } ?: return emptyList()
      } catch (e: IOException) {
        logger.warn("Could not read ${file.path}", e)
        return emptyList()
      }
    val result = mutableListOf<VirtualFile>()
    var i = 0
    while (i < content.length) {
      val atSign = content.indexOf('@', i)
      if (atSign == -1) {
        break
      }
      // The token runs up to the next whitespace or the end of the text.
      val path = content.drop(atSign + 1).takeWhile { !it.isWhitespace() }
      // Skips past the '@' and the token just read, so the scan always moves forward, even on an
      // empty token. For "see @docs/a.md now" the '@' is at 4 and the token "docs/a.md" has length
      // 9, so scanning resumes at 14.
      i = atSign + path.length + 1
      if (path.isEmpty()) {
        continue
      }
      val pathFile =
        try {
          Paths.get(path)
        } catch (exp: InvalidPathException) {
          logger.warn("Failed to parse file path", exp)
          continue
        }
      val absPath =
        try {
          // A relative token resolves against the directory holding this AGENTS.md, and an
          // absolute token replaces that directory. The broad catch also covers a parent that has
          // no local path.
          file.parent!!.toNioPath().resolve(pathFile)
        } catch (exp: Exception) {
          logger.warn("Failed to resolve absolute path", exp)
          continue
        }
      // No refresh is requested, as this runs under a read action; only files known to the VFS are
      // found.
      val referencedFile = VfsUtil.findFileByIoFile(absPath.toFile(), false)

      if (
        referencedFile != null &&
          referencedFile.isFile &&
          referencedFile.extension == "md" &&
          ProjectFileIndex.getInstance(project).isInProject(referencedFile)
      ) {
        // Resolve symlinks, just in case, to prevent the same file from being added twice under
        // different names.
        result.add(referencedFile.canonicalFile ?: referencedFile)
      }
    }
    return result
  }

  /**
   * Finds the base directory of a [Project], falling back to [Project.getBaseDir] when the
   * project base path cannot be resolved to a virtual file.
   */
  private fun findProjectBaseDir(project: Project): VirtualFile? {
    // Prefers the project base path from the state store and uses baseDir only when that path has
    // no virtual file.
    val vfPath = project.stateStore.projectBasePath.toFile()
    var projectRoot = VfsUtil.findFileByIoFile(vfPath, true)
    if (projectRoot == null) {
      projectRoot = project.baseDir
    }
    return projectRoot
  }

  companion object {
    val AGENT_FILE_NAMES: List<String> =
      com.android.tools.idea.studiobot.util.AGENT_FILE_NAMES

    val EP_NAME: ExtensionPointName<AgentsMdFileProvider> =
      ExtensionPointName<AgentsMdFileProvider>("com.android.sml.agentsMdFileProvider")
  }
}
