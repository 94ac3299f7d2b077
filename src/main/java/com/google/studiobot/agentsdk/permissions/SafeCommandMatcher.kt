/*
 * Works out which files a shell command may change. The command is split into parts by
 * ShellCommandParser. For each part, every redirection target is collected. When the part's
 * command word is in WRITING_COMMANDS, its arguments are collected too. All paths are resolved
 * against the working folder, or else the project base. extractPathsFromGitOutput reads file paths
 * back out of git's printed output.
 */
package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project
import java.io.File

/** Finds the files a shell command changes: the file arguments of commands that write, and targets of redirections. */
object SafeCommandMatcher {
  private val WRITING_COMMANDS = setOf("rm", "mv", "cp", "touch", "tee", "mkdir", "rmdir", "truncate", "chmod", "ln", "sed", "perl", "patch", "git")
  /**
   * Matches `>` or `>>`, then optional spaces, and captures the target up to whitespace, `;`, `&`
   * or `|`; in "echo hi >> out.txt" it captures "out.txt".
   */
  private val REDIRECT = Regex(""">{1,2}\s*([^\s;&|]+)""")
  /**
   * Captures the last path of a git status or commit line: "\tmodified:   src/A.kt" and " M
   * src/B.kt" both give the path, as does "create mode 100644 x".
   */
  private val GIT_PATH = Regex("""^\s*(?:modified:|new file:|deleted:|renamed:.*->|create mode \d+|delete mode \d+|[MADRCU?]{1,2})\s+(\S+)\s*$""")

  fun findAllAffectedFiles(project: Project, command: String, shellDialect: ShellDialect, workDir: File?): List<File> {
    // An explicit workDir wins over the project base; when both are null, relative paths stay
    // relative.
    val base = workDir ?: project.basePath?.let { File(it) }
    val files = mutableListOf<File>()
    for (part in ShellCommandParser.parse(command, shellDialect)) {
      REDIRECT.findAll(part).forEach { files.add(resolve(base, it.groupValues[1])) }
      val tokens = ShellCommandParser.tokenize(part, shellDialect)
      val start = ShellCommandParser.skipAssignments(tokens, shellDialect)
      // Only the last path segment is compared, so "/bin/rm" counts as "rm"; a part with no
      // command word is skipped.
      val name = tokens.getOrNull(start)?.substringAfterLast('/') ?: continue
      if (name !in WRITING_COMMANDS) continue
      // Options and redirection tokens are dropped, so "cp -r a b" yields a and b.
      tokens.drop(start + 1).filter { !it.startsWith("-") && !it.startsWith(">") }.forEach { token ->
        val file = resolve(base, token)
        // For git only arguments naming an existing file are kept, so a subcommand or branch such
        // as "commit" counts only if a file of that name exists.
        if (file.exists() || name != "git") files.add(file)
      }
    }
    return files.distinct()
  }

  /** The paths git names in its output (status, commit summaries). */
  fun extractPathsFromGitOutput(output: String, workDir: File?): List<File> =
    output.lines().mapNotNull { GIT_PATH.find(it)?.groupValues?.get(1) }.map { resolve(workDir, it) }.distinct()

  /**
   * An absolute path is kept, others are joined to base; normalize folds "." and "..", so base /p
   * with "../x" gives /x.
   */
  private fun resolve(base: File?, path: String): File = File(path).let { if (it.isAbsolute || base == null) it else File(base, path) }.normalize()
}
