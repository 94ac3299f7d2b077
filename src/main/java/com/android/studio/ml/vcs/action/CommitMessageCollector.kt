package com.android.studio.ml.vcs.action

import com.intellij.vcs.log.CommitId
import com.intellij.vcs.log.data.CommitDetailsGetter
import java.util.function.Predicate

/** Collects the messages of the commits it is handed, newest first, up to [limit] of them. */
class CommitMessageCollector(private val commitDetailsGetter: CommitDetailsGetter, private val limit: Int = 10) :
  Predicate<CommitId> {
  val messages = mutableListOf<String>()

  /** Takes [commit]'s message; false once [limit] messages are in. */
  override fun test(commit: CommitId): Boolean {
    commitDetailsGetter.getCommitData(commit)?.fullMessage?.takeIf { it.isNotBlank() }?.let { messages.add(it) }
    return messages.size < limit
  }
}
