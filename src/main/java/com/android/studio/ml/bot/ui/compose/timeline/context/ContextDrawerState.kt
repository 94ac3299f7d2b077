/*
 * Keeps the context drawer contents for a chat session: attachments the user added, plus context
 * providers that can be switched on or off. Both are exposed as read-only StateFlows with internal
 * setters. Each time the current session changes, that session's stored entry ids are rebuilt into
 * attachments. Adding, removing or clearing attachments updates both the flow and the session's id
 * list, which is changed in place. Enabled providers are asked for context on demand, and dispose
 * stops the session-watching job.
 */
package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.TERMINAL_ICON
import com.android.studio.ml.TerminalService
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.context.ContextDrawerDisplayInfo
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.android.studio.ml.bot.ui.compose.timeline.toContextDrawerAttachment
import com.google.studiobot.ui.querybox.TerminalReference
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

class ContextDrawerState(
  private val project: Project,
  private val currentSessionInfo: StateFlow<SessionInfo>,
  coroutineScope: CoroutineScope,
  private val metricsReporter: () -> MetricsReporter = { MetricsReporter.getInstance() },
) : Disposable {
  data class ContextProviderWithDisplayInfo(
    val provider: ChatContextProvider,
    val displayInfo: ContextDrawerDisplayInfo?,
    val enabled: Boolean,
  )

  // A persistent list makes each update produce a new value, so the StateFlow sees a change and
  // emits.
  private val _userAttachments = MutableStateFlow<PersistentList<ContextDrawerAttachment>>(persistentListOf())
  val userAttachmentsStateFlow: StateFlow<List<ContextDrawerAttachment>> = _userAttachments.asStateFlow()
  var userAttachments: List<ContextDrawerAttachment>
    get() = _userAttachments.value
    internal set(value) = _userAttachments.update { value.toPersistentList() }

  // Null means no providers have been set yet; isEmpty treats null and an empty list alike.
  private val _contextProviders = MutableStateFlow<List<ContextProviderWithDisplayInfo>?>(null)
  val contextProvidersStateFlow: StateFlow<List<ContextProviderWithDisplayInfo>?> =
    _contextProviders.asStateFlow()
  var contextProviders: List<ContextProviderWithDisplayInfo>?
    get() = _contextProviders.value
    internal set(value) = _contextProviders.update { value }

  val isEmpty: Boolean
    get() = userAttachments.isEmpty() && _contextProviders.value.isNullOrEmpty()

  // Sums attachmentCount over enabled providers only; disabled ones and ones without display info
  // add 0. For example, enabled with 3, disabled with 5, and enabled with null display info gives
  // 3.
  val contextProvidersAttachmentCount: Int
    get() = _contextProviders.value?.fold(0) { acc, it -> acc + (if (it.enabled) it.displayInfo?.attachmentCount ?: 0 else 0) } ?: 0

  // Starts at construction in the given scope and replaces the user attachments wholesale on every
  // session emission, dropping any in-memory changes.
  val updateSessionJob: Job =
    currentSessionInfo
      .onEach { sessionInfo -> _userAttachments.value = deserializeEntries(sessionInfo.state.contextDrawer) }
      .launchIn(coroutineScope)

  fun toggle(provider: ChatContextProvider, enabled: Boolean) {
    // Providers match by equality, and every matching entry takes the new flag; a null list stays
    // null.
    _contextProviders.update { providers ->
      providers?.map {
        if (it.provider == provider) {
          ContextProviderWithDisplayInfo(it.provider, it.displayInfo, enabled)
        } else it
      }
    }
  }

  suspend fun getContextFromProviders(project: Project): List<Attachment> {
    val providers = contextProviders
    // Providers are queried one after another in list order and their results are concatenated; a
    // null list yields an empty result.
    return providers?.filter { it.enabled }?.flatMap { it.provider.getContext(project) } ?: emptyList()
  }

  fun addAttachments(attachments: List<ContextDrawerAttachment>) {
    // Attachments already in the current list are skipped, so re-adding one leaves the list
    // unchanged.
    _userAttachments.update { current ->
      current.addAll(attachments.filterNot { it in current })
    }

    // The session's stored ids are mutated directly with the same skip rule, so they persist
    // alongside the in-memory list.
    val serializedAttachments = currentSessionInfo.value.state.contextDrawer
    serializedAttachments.addAll(attachments.map { it.id }.filterNot { it in serializedAttachments })
  }

  fun removeAttachment(attachment: ContextDrawerAttachment) {
    // Removes the first equal attachment and its id from the session, then logs a removal event to
    // metrics.
    _userAttachments.update { it.remove(attachment) }
    val serializedAttachments = currentSessionInfo.value.state.contextDrawer
    serializedAttachments.remove(attachment.id)
    metricsReporter().logChatBotEvent(
      ChatBotEvent.ContextDrawerEvent(
        ChatBotEvent.ContextDrawerEventType.CONTEXT_DRAWER_ITEM_REMOVED
      )
    )
  }

  fun clearUserAttachments() {
    _userAttachments.update { it.clear() }
    // The session's stored list is cleared too, so the cleared state survives the next
    // deserialization.
    val mostRecentSession = currentSessionInfo.value
    mostRecentSession.state.contextDrawer.clear()
  }

  /** Each entry is either the name of an open terminal or a local file path. */
  fun deserializeEntries(entries: List<String>): PersistentList<ContextDrawerAttachment> {
    return entries.mapNotNull { entryId ->
      val isTerminal = ProjectManager.getInstance().openProjects.any { TerminalService.getInstance(it).isTerminalPresent(entryId) }
      if (isTerminal) TerminalReference(entryId, false, TERMINAL_ICON).toContextDrawerAttachment() else {
        val file = LocalFileSystem.getInstance().findFileByPath(entryId) ?: return@mapNotNull null
        // The module lookup runs inside a read action.
        val containingModule = runReadAction { ModuleUtilCore.findModuleForFile(file, project) }

        // Strips the project-name prefix, so a module "MyApp.app" in project "MyApp" shows as
        // "app"; with no module found, the name is null.
        val containingModuleName = containingModule?.name?.removePrefix("${project.name}.")
        file.toContextDrawerAttachment(project, containingModuleName, true)
      }
    }.toPersistentList()
  }

  override fun dispose() {
    // Only the session-watching job is cancelled; the passed-in scope keeps running.
    updateSessionJob.cancel("Cancelling due to being disposed")
  }
}
