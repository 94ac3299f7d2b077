package com.google.studiobot.controller

import com.google.studiobot.ui.querybox.QueryBoxStateSnapshot
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** The unsent query box content of each conversation, kept while the project is open. */
@Service(Service.Level.PROJECT)
class ConversationDraftService {
  private val drafts = ConcurrentHashMap<String, QueryBoxStateSnapshot>()

  fun saveDraft(conversationId: String, snapshot: QueryBoxStateSnapshot) {
    drafts[conversationId] = snapshot
  }

  fun removeDraft(conversationId: String) {
    drafts.remove(conversationId)
  }

  /** The draft of [conversationId]; an empty box when it has none. */
  fun restoreSnapshotFlow(conversationId: String): Flow<QueryBoxStateSnapshot?>? =
    flowOf(drafts[conversationId] ?: QueryBoxStateSnapshot("", emptyList(), emptyList()))

  companion object {
    fun getInstance(project: Project): ConversationDraftService = project.getService(ConversationDraftService::class.java)
  }
}
