package com.google.tools.intellij.aiplugin.recitation

import com.google.api.services.cloudcode_pa.v1internal.model.Suggestion
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The generated code accepted into each file of a project, kept so that its citations can be shown there. */
@Service(Service.Level.PROJECT)
class RecitationTrackingService(@Suppress("unused") private val project: Project) {
  private val accepted = ConcurrentHashMap<String, MutableList<AcceptedSuggestion>>()

  /** The suggestions accepted into [file], oldest first. */
  fun getAcceptedSuggestions(file: VirtualFile): List<AcceptedSuggestion> = accepted[file.path].orEmpty().toList()

  fun addAcceptedSuggestion(file: VirtualFile, suggestion: AcceptedSuggestion) {
    accepted.computeIfAbsent(file.path) { CopyOnWriteArrayList() }.add(suggestion)
  }

  /** Keeps the whole [suggestion] (nothing without one). */
  fun addAcceptedSuggestion(file: VirtualFile, suggestion: Suggestion?) {
    suggestion ?: return
    addAcceptedSuggestion(
      file,
      AcceptedSuggestion(suggestion.content, suggestion.citations.orEmpty().toMutableList(), suggestion.promptCitations.orEmpty().toMutableList()),
    )
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): RecitationTrackingService = project.getService(RecitationTrackingService::class.java)
  }
}
