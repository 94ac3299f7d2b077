package com.google.aiplugin.rag.internal

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.util.indexing.FileContentImpl

/** Name of the indexable-files crawler that feeds [CrawlerBasedRagIndexer]s. */
const val CRAWLER_NAME = "RagCrawler"

/** The crawler id of a file, or null for files without one. */
fun id(file: VirtualFile): Int? = (file as? VirtualFileWithId)?.id

/** The files crawler: walks the content of the open projects and hands each file to an indexer. */
@Service(Service.Level.APP)
class IndexRebuilder {
  fun startRebuild(crawlerName: String, indexer: CrawlerBasedRagIndexer) {
    ApplicationManager.getApplication().executeOnPooledThread {
      ProjectManager.getInstance().openProjects.forEach { crawl(it, indexer) }
    }
  }

  /** Indexes every file in the project's content that is not indexed yet. */
  fun crawl(project: Project, indexer: CrawlerBasedRagIndexer) {
    ProjectFileIndex.getInstance(project).iterateContent { file ->
      if (!file.isDirectory && !indexer.isIndexed(file)) indexer.index(FileContentImpl.createByFile(file, project))
      true
    }
  }

  companion object {
    fun getInstance(): IndexRebuilder =
      ApplicationManager.getApplication().getService(IndexRebuilder::class.java)
  }
}

/** Starts the index on project open, crawls the project's files into it and keeps it up to date with file changes. */
class RagIndexStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val indexer = RagIndexer.getInstance() as? CrawlerBasedRagIndexer ?: return
    project.messageBus.connect().subscribe(
      VirtualFileManager.VFS_CHANGES,
      object : BulkFileListener {
        override fun after(events: List<VFileEvent>) {
          val fileIndex = ProjectFileIndex.getInstance(project)
          for (event in events) {
            val file = event.file
            when {
              event is VFileDeleteEvent -> (event.file as? com.intellij.openapi.vfs.VirtualFileWithId)?.let { indexer.unindex(it.id) }
              file != null && !file.isDirectory && file.isValid && fileIndex.isInContent(file) -> indexer.index(FileContentImpl.createByFile(file, project))
            }
          }
        }
      },
    )
    IndexRebuilder.getInstance().crawl(project, indexer)
  }
}
