// Stand-in for the IntelliJ Platform's Local History: keeps the content each file had before it
// was written (from the VFS's before-change events), grouped into change sets by action.
package com.intellij.history.integration

import com.intellij.history.ActivityId
import com.intellij.history.Label
import com.intellij.history.LocalHistory
import com.intellij.history.LocalHistoryAction
import com.intellij.history.core.Content
import com.intellij.history.core.changes.ChangeSet
import com.intellij.history.core.changes.ChangeVisitor
import com.intellij.history.core.changes.ContentChange
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.util.concurrent.atomic.AtomicLong

@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.APP)
class LocalHistoryImpl : LocalHistory() {
  /** The stored change sets and their visitor. */
  class LocalHistoryFacade {
    private val changeSets = ArrayList<ChangeSet>()
    private val nextId = AtomicLong(1)

    @Synchronized
    fun newChangeSet(name: String?, activityId: ActivityId?, label: String? = null): ChangeSet =
      ChangeSet(nextId.getAndIncrement(), System.currentTimeMillis(), name, activityId, label).also { changeSets.add(it) }

    /** Visits the change sets from the newest to the oldest. */
    fun accept(visitor: ChangeVisitor) {
      val snapshot = synchronized(this) { changeSets.reversed() }
      try {
        for (changeSet in snapshot) {
          visitor.begin(changeSet)
          visitor.end(changeSet)
        }
      } catch (e: ChangeVisitor.StopVisitingException) {
        // The visitor is done.
      }
    }
  }

  val facade: LocalHistoryFacade? = LocalHistoryFacade()
  @Volatile private var current: ChangeSet? = null

  private fun record(events: List<VFileEvent>) {
    for (event in events.filterIsInstance<VFileContentChangeEvent>()) {
      val file = event.file
      val old = runCatching { file.contentsToByteArray() }.getOrNull()
      val changeSet = current ?: facade!!.newChangeSet(null, null)
      changeSet.addChange(ContentChange(file.path, Content(old), file.timeStamp))
    }
  }

  override fun startAction(name: String?, activityId: ActivityId?): LocalHistoryAction {
    val changeSet = facade!!.newChangeSet(name, activityId)
    current = changeSet
    return object : LocalHistoryAction {
      override fun finish() {
        if (current === changeSet) current = null
      }
    }
  }

  override fun putSystemLabel(project: Project?, name: String): Label = labelOf(facade!!.newChangeSet(null, null, name))

  /** The label that [labelSet] (a labelled change set of the facade) stands for. */
  fun labelOf(labelSet: ChangeSet): Label =
    object : Label {
      override fun revert(project: Project, file: com.intellij.openapi.vfs.VirtualFile) {
        // Unsaved edits are saved first, so they are in the history after the label and are undone too.
        FileDocumentManager.getInstance().saveAllDocuments()
        // Newest first, so each file ends with the oldest content recorded after the label.
        val restore = LinkedHashMap<String, ByteArray>()
        facade!!.accept(
          object : ChangeVisitor() {
            override fun begin(changeSet: ChangeSet) {
              if (changeSet.id <= labelSet.id) stop()
              changeSet.getChanges().filterIsInstance<ContentChange>().filter { it.path.startsWith(file.path) }.forEach { change ->
                change.oldContent.getBytes()?.let { restore[change.path] = it }
              }
            }
          }
        )
        ApplicationManager.getApplication().runWriteAction {
          restore.forEach { (path, bytes) ->
            val restored = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(path) ?: return@forEach
            restored.setBinaryContent(bytes)
            // An open document shows the restored text.
            FileDocumentManager.getInstance().getCachedDocument(restored)?.let { FileDocumentManager.getInstance().reloadFromDisk(it) }
          }
        }
      }
    }

  override fun putUserLabel(project: Project?, name: String): Label = putSystemLabel(project, name)

  init {
    ApplicationManager.getApplication().messageBus.connect().subscribe(
      VirtualFileManager.VFS_CHANGES,
      object : BulkFileListener {
        override fun before(events: List<VFileEvent>) = record(events)
      },
    )
  }

  companion object {
    @JvmStatic fun getInstanceImpl(): LocalHistoryImpl = ApplicationManager.getApplication().getService(LocalHistoryImpl::class.java)
  }
}
