/*
 * Describes one file operation the agent wants to do, and the answers the user can give. The
 * checker asks it for its permissions (the shared file permissions that cover it) and whether it
 * lies in the allow list. Its choices approve once, deny, or store the approved state for the
 * first covering permission. The file's type (sensitive, executable or normal) comes from its
 * name, its extension and its execute bit.
 */
package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Path

/** The agent wants to [operation] the file at [path]; [content] is what it would write. */
class FilePermissionRequest(
  val project: Project,
  val path: String,
  val file: VirtualFile? = null,
  val operation: FilePermission.FileOperation,
  val content: String? = null,
) : AbstractPermissionRequest() {

  /**
   * The type is computed once, on first use; for files with no telling name it may check the file
   * on disk.
   */
  val type: FilePermission.FileType by lazy { fileTypeOf(File(path)) }

  fun isInProject(): Boolean {
    val base = project.basePath ?: return false
    // A project with no base path has no files in it. Both paths go through safeCanonicalFile, and
    // the non-strict test counts the base folder itself as inside.
    return FileUtil.isAncestor(safeCanonicalFile(File(base)), safeCanonicalFile(File(path)), false)
  }

  /** Whether the file lies in one of [allowList] or, for ordinary files, in a system temp folder. */
  fun isInAllowList(allowList: List<Path>): Boolean {
    val file = safeCanonicalFile(File(path))
    if (allowList.any { FileUtil.isAncestor(safeCanonicalFile(it.toFile()), file, false) }) return true
    // Temp folders admit only normal files, so a sensitive or executable file there goes through
    // the usual checks.
    return type == FilePermission.FileType.NORMAL && isSystemTempFile(file)
  }

  override fun displayName(): String = "The agent wants permission to ${verb()} $path"

  private fun verb(): String =
    when (operation) {
      FilePermission.FileOperation.READ -> "read"
      FilePermission.FileOperation.LIST -> "list"
      FilePermission.FileOperation.WRITE -> "write"
      FilePermission.FileOperation.RENAME -> "rename"
      FilePermission.FileOperation.DELETE -> "delete"
    }

  override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> =
    SharedPermissions.FILE_PERMISSIONS.filter { it.covers(this) }

  override suspend fun getApprovalOptions(context: PermissionChecker.Context, brief: Boolean): PermissionRequest.ApprovalOptions {
    // When no file permission covers the request, the first one is used, so the choices always
    // name some permission.
    val permission = associatedPermissions(context).firstOrNull() ?: SharedPermissions.FILE_PERMISSIONS.first()
    return ApprovalOptionsImpl(
      context.project,
      request = this,
      permission = permission,
      checker = context.checker,
      icon = permission.icon,
      description =
        buildString {
          append(if (brief) "The agent also wants to " else "The agent wants to ")
          append("${verb()} `$path`.")
          appendRationale(context)
          appendSupervisionExplanation()
          // The closing question is left off in brief mode, where these choices follow another
          // request's.
          if (!brief) {
            appendLine()
            append("Allow it?")
          }
        },
      options =
        listOf(
          ApprovalOptionImpl("Allow", "Allow this once, but ask again next time", isDefault = true) { PermissionDecision.APPROVED },
          ApprovalOptionImpl("Cancel and do not allow", "Don't allow this time, but ask again next time") { PermissionDecision.DENIED },
          ApprovalOptionImpl("Always allow", "Always allow the agent to ${permission.displayName.replaceFirstChar { it.lowercase() }}") {
            // This stores the approved state for that one permission and saves the settings.
            context.checker.updateState(permission) { PermissionState.STATE_APPROVED }
            PermissionDecision.APPROVED
          },
        ),
    )
  }

  override fun getSupervisionRequest(): SupervisionRequest =
    object : SupervisionRequest {
      override suspend fun getPromptDescription(project: Project): String = buildString {
        appendLine("Operation: ${verb().replaceFirstChar { it.uppercase() }} file")
        append("Path: $path")
        // Written content is added only when present and is shortened by truncateMiddle before
        // going into the supervisor prompt.
        content?.let {
          appendLine()
          appendLine("Content:")
          append(it.truncateMiddle(2000, 2000))
        }
      }
    }

  companion object {
    fun request(context: PermissionChecker.Context, path: String, file: VirtualFile?, operation: FilePermission.FileOperation) =
      FilePermissionRequest(context.project, path, file, operation)

    /**
     * file wins over virtualFile, and content wins over diffString, when both are given.
     */
    fun request(
      permissionContext: PermissionChecker.Context,
      filePath: String,
      file: VirtualFile? = null,
      operation: FilePermission.FileOperation,
      diffString: String? = null,
      virtualFile: VirtualFile? = null,
      content: String? = null,
    ) = FilePermissionRequest(permissionContext.project, filePath, file ?: virtualFile, operation, content ?: diffString)

    private val SENSITIVE_NAMES = setOf(".env", ".netrc", ".npmrc", ".pypirc", "credentials", "id_rsa", "id_dsa", "id_ecdsa", "id_ed25519", "local.properties")
    private val SENSITIVE_EXTENSIONS = setOf("pem", "key", "p12", "pfx", "jks", "keystore")
    private val EXECUTABLE_EXTENSIONS = setOf("sh", "bash", "zsh", "bat", "cmd", "ps1", "exe", "py")

    fun fileTypeOf(file: File): FilePermission.FileType {
      val name = file.name.lowercase()
      // A name without a dot has an empty extension.
      val extension = name.substringAfterLast('.', "")
      return when {
        // Names are lowercased and sensitivity is tested first: `ID_RSA` is sensitive, and
        // `.env.sh` is sensitive, not executable.
        name in SENSITIVE_NAMES || name.startsWith(".env.") || extension in SENSITIVE_EXTENSIONS -> FilePermission.FileType.SENSITIVE
        extension in EXECUTABLE_EXTENSIONS || name == "gradlew" || (file.isFile && file.canExecute()) -> FilePermission.FileType.EXECUTABLE
        else -> FilePermission.FileType.NORMAL
      }
    }
  }
}
