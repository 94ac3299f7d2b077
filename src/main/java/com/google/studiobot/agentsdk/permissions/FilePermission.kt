package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import java.io.File
import kotlin.math.min
import org.jetbrains.annotations.VisibleForTesting

/** Whether files under the system temporary directories are treated as system temp files. */
@VisibleForTesting
var autoApproveSystemTempFiles =
  try {
    val app = ApplicationManager.getApplication()
    // In tests, do not bypass the permission requirement, to test behavior.
    !(app != null && app.isUnitTestMode)
  } catch (_: Throwable) {
    /* ApplicationManager may not be available (e.g. in plain JUnit tests without an IntelliJ
    platform runtime). We default to 'true' (bypass) here.*/
    true
  }

// Standard system temporary directories for the current OS.
val standardTempDirs: List<File> by lazy {
  if (SystemInfo.isWindows) {
    // listOfNotNull drops TEMP or TMP when they are unset.
    listOfNotNull(
        System.getenv("TEMP"),
        System.getenv("TMP"),
        "C:\\Windows\\Temp",
        "C:\\Temp",
      )
      .map { safeCanonicalFile(File(it)) }
  } else {
    listOf("/tmp", "/var/tmp", "/private/tmp", "/private/var/tmp").map {
      safeCanonicalFile(File(it))
    }
  }
}

private val systemTempDir: File by lazy { safeCanonicalFile(File(FileUtil.getTempDirectory())) }

// Returns true if the file is under the system temporary directory or one of the standard temp
// directories, and auto-approval of system temp files is enabled.
internal fun isSystemTempFile(file: File): Boolean {
  // This is checked before canonicalizing, so no filesystem lookup happens when auto-approval is
  // off.
  if (!autoApproveSystemTempFiles) return false
  // Resolve symlinks before comparing against the temp directories.
  val canonicalPath = safeCanonicalFile(file)
  // With strict set to true, the temp directory itself does not count, only entries beneath it.
  if (FileUtil.isAncestor(systemTempDir, canonicalPath, true)) {
    return true
  }
  for (tempDir in standardTempDirs) {
    if (FileUtil.isAncestor(tempDir, canonicalPath, true)) {
      return true
    }
  }
  return false
}

internal fun constructDisplayName(
  operations: FilePermission.FileOperations,
  fileTypes: FilePermission.FileTypes,
  inProject: Boolean,
): String {
  val builder = StringBuilder()
  builder.append(operations.capitalizedVerb())
  builder.append(" ")
  builder.append(fileTypes.displayName())
  // The SENSITIVE_ONLY name gets no location suffix. The assert only runs when JVM assertions are
  // enabled.
  if (fileTypes == FilePermission.FileTypes.SENSITIVE_ONLY) {
    // In this case, location doesn't affect the permission.
    assert(!inProject)
  } else {
    if (inProject) {
      builder.append(" in the project")
    } else {
      builder.append(" outside the project")
    }
  }
  return builder.toString()
}

internal fun constructHint(
  operations: FilePermission.FileOperations,
  fileTypes: FilePermission.FileTypes,
  inProject: Boolean,
): String {
  val builder = StringBuilder()
  builder.append("Allows the agent to ")
  if (inProject) {
    builder.append(operations.verb())
    builder.append(" ")
    builder.append(fileTypes.displayName())
  } else {
    builder.append(operations.verbWithExplanation())
    builder.append(" ")
    builder.append(fileTypes.displayNameWithExplanation())
    builder.append(" outside the project directory")
  }
  return builder.toString()
}

internal fun String.truncateMiddle(headChars: Int, tailChars: Int): String {
  val truncationMsg = "\n... output truncated ...\n"
  // A string is returned unchanged unless cutting it makes it shorter. The marker is 26
  // characters, so with head 10 and tail 10, strings up to 46 characters come back as they are,
  // and a 100-character string becomes 10 + 26 + 10 = 46. Negative counts make substring throw.
  if (length <= headChars + tailChars + truncationMsg.length) return this
  return substring(0, headChars) + truncationMsg + substring(length - tailChars)
}

fun PermissionChecker.Context.isGitIgnoredFileAccessAllowed(): Boolean {
  val state = checker.settings.getPermissionState(SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION)
  // Any state that is not a SimplePermissionState, or whose decision is not Approved, counts as
  // not allowed.
  return (state as? SimplePermissionState)?.decision is PermissionDecision.Approved
}

suspend fun FilePermissionRequest.isAutoApproved(agentMode: PermissionPolicy.AgentMode): Boolean {
  val inProject = isInProject()
  // Only normal files within the project can be auto-approved, depending on the agent mode.
  if (inProject && type == FilePermission.FileType.NORMAL) {
    // Because this when is an expression, it must cover every mode, so adding a mode forces a
    // decision here.
    return when (agentMode) {
      PermissionPolicy.AgentMode.FULL_YOLO -> true
      PermissionPolicy.AgentMode.AGENT_SUPERVISION -> when (operation) {
        FilePermission.FileOperation.READ, FilePermission.FileOperation.LIST -> true
        FilePermission.FileOperation.WRITE, FilePermission.FileOperation.RENAME, FilePermission.FileOperation.DELETE -> false
      }
      PermissionPolicy.AgentMode.STRICT -> false
    }
  }
  return false
}

// "Jar separator", i.e. the separator between the jar file and the entry in the jar.
internal fun String.containsJarSeparator() = contains("!/") || contains("!\\")

internal fun String.substringBeforeJarSeparator(): String {
  val unixJarSeparatorIndex = indexOf("!/")
  val windowsJarSeparatorIndex = indexOf("!\\")
  // The earliest separator wins, so the result is the outermost archive path. For example,
  // "a.jar!\\b!/c" gives "a.jar".
  return if (unixJarSeparatorIndex != -1 && windowsJarSeparatorIndex != -1) {
    // If both separators are present, take the one that appears first.
    substring(0, min(unixJarSeparatorIndex, windowsJarSeparatorIndex))
  } else if (unixJarSeparatorIndex != -1) {
    // Only Unix style separator is present.
    substring(0, unixJarSeparatorIndex)
  } else if (windowsJarSeparatorIndex != -1) {
    // Only Windows style separator is present.
    substring(0, windowsJarSeparatorIndex)
  } else {
    this
  }
}

/** Permission to read or change files of some kinds, inside or outside the project. */
class FilePermission(
  id: String,
  val operations: FileOperations,
  val fileTypes: FileTypes,
  val inProject: Boolean,
  icon: ToolIconEnum = if (operations == FileOperations.READ) ToolIconEnum.READ else ToolIconEnum.EDIT,
) :
  Permission(
    id,
    constructDisplayName(operations, fileTypes, inProject),
    constructHint(operations, fileTypes, inProject),
    icon,
  ) {
  enum class FileOperation {
    READ,
    LIST,
    WRITE,
    RENAME,
    DELETE,
  }

  enum class FileType {
    NORMAL,
    EXECUTABLE,
    SENSITIVE,
  }

  /** The operations a permission covers. */
  enum class FileOperations(private val covered: Set<FileOperation>, private val verb: String, private val explanation: String) {
    READ(setOf(FileOperation.READ, FileOperation.LIST), "read", "read or list"),
    WRITE(setOf(FileOperation.WRITE, FileOperation.RENAME, FileOperation.DELETE), "write", "create, change, rename or delete");

    fun covers(operation: FileOperation): Boolean = operation in covered

    fun verb(): String = verb

    fun capitalizedVerb(): String = verb.replaceFirstChar { it.uppercase() }

    fun verbWithExplanation(): String = explanation
  }

  /** The kinds of files a permission covers. */
  enum class FileTypes(private val covered: Set<FileType>, private val displayName: String, private val explanation: String) {
    NORMAL(setOf(FileType.NORMAL), "files", "files"),
    EXECUTABLE(setOf(FileType.EXECUTABLE), "executable files", "executable files (scripts and programs)"),
    SENSITIVE_ONLY(setOf(FileType.SENSITIVE), "sensitive files", "sensitive files (keys, credentials, environment files)");

    fun covers(type: FileType): Boolean = type in covered

    fun displayName(): String = displayName

    fun displayNameWithExplanation(): String = explanation
  }

  override val defaultState: PermissionState = PermissionState.STATE_ASK

  override suspend fun match(
    context: PermissionChecker.Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? {
    if (request !is FilePermissionRequest || !covers(request)) return null
    return when (state) {
      is SimplePermissionState -> state.decision
      is FilePermissionState -> state.getDecision(request.path)
      else -> null
    }
  }

  fun covers(request: FilePermissionRequest): Boolean =
    operations.covers(request.operation) &&
      fileTypes.covers(request.type) &&
      (fileTypes == FileTypes.SENSITIVE_ONLY || inProject == request.isInProject())
}

/** Canonical form of [file], or its absolute form when it cannot be resolved. */
internal fun safeCanonicalFile(file: File): File =
  try {
    file.canonicalFile
  } catch (_: Exception) {
    file.absoluteFile
  }
