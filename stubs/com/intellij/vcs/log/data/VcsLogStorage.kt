// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.data.VcsLogStorage: the commits of the
// project's git repository (read with the `git` command), newest first.
package com.intellij.vcs.log.data

import com.intellij.vcs.log.CommitId
import java.io.File
import java.util.function.Predicate

class VcsLogStorage(private val root: File) {
  /** Hands each commit to [consumer], newest first, until it answers false. */
  fun iterateCommits(consumer: Predicate<in CommitId>) {
    for (hash in Git.run(root, "log", "--format=%H").lines().filter { it.isNotBlank() }) {
      if (!consumer.test(CommitId(hash, root))) return
    }
  }
}

/** Runs `git` in a repository and gives its output; an empty output when git fails. */
internal object Git {
  fun run(root: File, vararg args: String): String {
    val process = ProcessBuilder(listOf("git") + args).directory(root).redirectErrorStream(false).start()
    val output = process.inputStream.bufferedReader().readText()
    process.errorStream.readAllBytes()
    return if (process.waitFor() == 0) output else ""
  }
}
