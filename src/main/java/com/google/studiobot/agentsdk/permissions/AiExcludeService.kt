package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/**
 * Tells which files the assistant may not see: files outside the project, files an `.aiexclude` file
 * names, and files a `.gitignore` names that the VCS ignores. Implemented by AiExcludeServiceImpl.
 */
interface AiExcludeService {
  enum class ExclusionStatus { ALLOWED, NOT_IN_PROJECT_OR_VCS, EXCLUDED_BY_AIEXCLUDE, EXCLUDED_BY_GITIGNORE }

  fun isFileExcluded(file: VirtualFile): Boolean

  fun isFileExcluded(file: Path): Boolean

  fun getExclusionStatus(file: Path): ExclusionStatus

  fun getExclusionStatus(file: VirtualFile): ExclusionStatus

  /** The exclude files whose patterns exclude [file]; empty for an allowed file. */
  fun getBlockingFiles(file: Path): List<ExcludeFile>

  fun getBlockingFiles(file: VirtualFile): List<ExcludeFile>

  companion object {
    fun getInstance(project: Project): AiExcludeService = project.service()
  }
}

/** Whether a file with this status is kept from the agent. */
fun AiExcludeService.ExclusionStatus.isBlocked(permissionChecker: PermissionChecker): Boolean =
  this != AiExcludeService.ExclusionStatus.ALLOWED
