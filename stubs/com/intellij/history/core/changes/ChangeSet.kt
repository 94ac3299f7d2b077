// Stand-in for the IntelliJ Platform's Local History change sets (com.intellij.history.core.changes).
package com.intellij.history.core.changes

import com.intellij.history.ActivityId
import com.intellij.history.core.Content
import java.util.concurrent.CopyOnWriteArrayList

/** A group of changes: one action, a label, or the edits made between them. */
class ChangeSet(val id: Long, val timestamp: Long, val name: String?, val activityId: ActivityId?, val label: String? = null) {
  private val changes = CopyOnWriteArrayList<Change>()

  fun getChanges(): List<Change> = changes

  fun addChange(change: Change) {
    changes.add(change)
  }
}

open class Change

/** A file's content changed; [oldContent] is what it held before. */
class ContentChange(val path: String, val oldContent: Content, val oldTimestamp: Long) : Change()

/** Visits change sets, newest first; [stop] ends the walk. */
abstract class ChangeVisitor {
  class StopVisitingException : RuntimeException()

  open fun begin(changeSet: ChangeSet) {}

  open fun end(changeSet: ChangeSet) {}

  protected fun stop(): Nothing = throw StopVisitingException()
}
