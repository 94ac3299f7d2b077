/*
 * Builds the argument array that runs args under bubblewrap. The whole root is mounted read-only
 * with fresh /dev, /proc and /tmp and no network. Then the project base, working folder and
 * permitted files are bind-mounted writable on top.
 */
package com.google.studiobot.agentsdk.sandbox

import com.google.studiobot.agentsdk.permissions.PermissionChecker
import java.io.File

/**
 * Wraps a command in bubblewrap: the file system read-only except the project, the working
 * folder and the permitted files; no network.
 */
object ShellSandboxType {
  fun wrapCommand(
    args: Array<String>,
    workDir: File?,
    permittedFiles: List<File>,
    projectBase: File?,
    permissionChecker: PermissionChecker,
    usePty: Boolean = true,
  ): Array<String> {
    // PATH entries are tried in order, and the first executable "bwrap" wins; if none is found an
    // IllegalStateException is thrown.
    val bwrap = System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, "bwrap") }.firstOrNull { it.canExecute() }
      ?: throw IllegalStateException("No sandbox is available (bubblewrap, bwrap, is not installed)")
    val writable = listOfNotNull(projectBase, workDir) + permittedFiles
    // Later binds are mounted over the read-only root, which makes those paths writable. With
    // projectBase and workDir both /p, only one "--bind /p /p" is emitted, followed by "--chdir
    // /p". "--" keeps args from being read as bwrap options.
    return (listOf(bwrap.path, "--ro-bind", "/", "/", "--dev", "/dev", "--proc", "/proc", "--tmpfs", "/tmp", "--unshare-net", "--die-with-parent") +
        writable.distinct().flatMap { listOf("--bind", it.path, it.path) } +
        listOfNotNull(workDir?.let { "--chdir" }, workDir?.path) +
        listOf("--") + args)
      .toTypedArray()
  }
}
