package com.android.studio.ml.bot.context

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Reads what happened in the project recently from Local History. */
interface LocalHistoryScanner {
  /** Receives what the scan found. */
  interface HistoryCollector {
    fun addEvent(name: String, timestamp: Long)

    fun addExternalChange(path: String, file: VirtualFile, timestamp: Long)

    fun addFileEdit(path: String, file: VirtualFile, oldContent: String, newContent: String, timestamp: Long)
  }

  /** Scans the changes newer than [lastProcessedId]; returns the newest change id seen, or -1. */
  fun scanHistory(project: Project, lastProcessedId: Long, collector: HistoryCollector): Long

  fun isGeminiActivityId(activityId: Any): Boolean
}
