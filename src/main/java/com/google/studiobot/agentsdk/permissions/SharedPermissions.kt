/*
 * Declares the permission objects shared across agents. READ_URL_PERMISSION covers reading web
 * pages. ACCESS_GIT_IGNORED_FILES_PERMISSION covers files Git ignores. EXECUTE_PERMISSION covers
 * shell commands. Six file permissions differ by operation, file type and whether they apply
 * inside the project, and FILE_PERMISSIONS gathers those six in a fixed order.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum

/** The permissions every agent shares. */
object SharedPermissions {
  val READ_URL_PERMISSION = UrlPermission("read_url", "read URLs", "Allows agents and tools to read web pages")

  val ACCESS_GIT_IGNORED_FILES_PERMISSION =
    SimplePermission("access_git_ignored_files", "access files ignored by Git", "Allows the agent to read and change files Git ignores", ToolIconEnum.GITIGNORE)

  /**
   * This and the external read permission differ only in inProject.
   */
  val READ_PROJECT_FILE_PERMISSION = FilePermission("read_project_file", FilePermission.FileOperations.READ, FilePermission.FileTypes.NORMAL, inProject = true)

  val READ_EXTERNAL_FILE_PERMISSION = FilePermission("read_external_file", FilePermission.FileOperations.READ, FilePermission.FileTypes.NORMAL, inProject = false)

  val WRITE_PROJECT_FILE_PERMISSION = FilePermission("write_project_file", FilePermission.FileOperations.WRITE, FilePermission.FileTypes.NORMAL, inProject = true)

  /**
   * Only the project has an executable-write permission; no external counterpart is declared here.
   */
  val WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION =
    FilePermission("write_executable_project_file", FilePermission.FileOperations.WRITE, FilePermission.FileTypes.EXECUTABLE, inProject = true)

  val WRITE_EXTERNAL_FILE_PERMISSION = FilePermission("write_external_file", FilePermission.FileOperations.WRITE, FilePermission.FileTypes.NORMAL, inProject = false)

  /**
   * Declared with the READ operation and inProject = false, like the external read permission;
   * only its file type, SENSITIVE_ONLY, differs.
   */
  val SENSITIVE_FILE_PERMISSION = FilePermission("access_sensitive_file", FilePermission.FileOperations.READ, FilePermission.FileTypes.SENSITIVE_ONLY, inProject = false)

  val EXECUTE_PERMISSION = ExecutePermission("execute", "run shell commands", "Allows the agent to run commands in a shell")

  /**
   * Holds exactly the six FilePermission values above; a new file permission appears in this list
   * only if it is added here as well.
   */
  val FILE_PERMISSIONS: List<FilePermission> =
    listOf(
      READ_PROJECT_FILE_PERMISSION,
      READ_EXTERNAL_FILE_PERMISSION,
      WRITE_PROJECT_FILE_PERMISSION,
      WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
      WRITE_EXTERNAL_FILE_PERMISSION,
      SENSITIVE_FILE_PERMISSION,
    )
}
