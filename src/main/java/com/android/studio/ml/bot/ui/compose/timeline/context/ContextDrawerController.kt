package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.messages.MessageBusConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

/**
 * Controls the state of the context drawer UI based on changes in the IDE.
 */
class ContextDrawerController(
  private val project: Project,
  private val coroutineScope: CoroutineScope,
  currentSessionInfoStateFlow: StateFlow<SessionInfo>,
) : Disposable {
  val state = ContextDrawerState(project, currentSessionInfoStateFlow, coroutineScope)

  @VisibleForTesting
  var messageBusConnection: MessageBusConnection? = null
    private set

  init {
    subscribeToMessageBus()
    // Registered as a child, the state is disposed together with this controller.
    Disposer.register(this, state)
  }

  override fun dispose() {
    messageBusConnection?.disconnect()
    messageBusConnection = null
  }

  /**
   * Filters the provided attachments, dropping local files that are not located within the project.
   *
   * @param attachments The list of attachments to be filtered.
   * @return The attachments that are kept.
   */
  @VisibleForTesting
  fun filterAttachments(attachments: Iterable<ContextDrawerAttachment>): List<ContextDrawerAttachment> {
    val projectFileIndex = runReadAction {
      ProjectFileIndex.getInstance(project)
    }

    return attachments.filter { attachment ->
      when (attachment) {
        is LocalFileAttachment -> {
          val file = LocalFileSystem.getInstance()
            .findFileByNioFile(attachment.path) ?: return@filter false
          runReadAction {
            projectFileIndex.isInProject(file)
          }
        }

        is Attachment.RemoteContextAttachment -> true
        is Attachment.Terminal -> true
        is Attachment.CodeSelection -> true
      }
    }
  }

  private fun subscribeToMessageBus() {
    val connection = project.messageBus.connect().also {
      // Replace any previous connection
      messageBusConnection?.disconnect()
      messageBusConnection = it
    }
    @Suppress("UnstableApiUsage")
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        // The listener only launches work in the scope, so the editor callback returns without
        // waiting on the handler.
        coroutineScope.launch {
          handleFileClosed(this@ContextDrawerController)
        }
      }

      override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        coroutineScope.launch {
          handleFileOpened(this@ContextDrawerController)
        }
      }

      override fun selectionChanged(event: FileEditorManagerEvent) {
        coroutineScope.launch {
          handleSelectionChanged(this@ContextDrawerController)
        }
      }
    })

    // Either the app-wide mode or the per-project setting can change whether sharing is enabled,
    // so a change in either rebuilds the provider list.
    merge(
      StudioBotAppSettings.getInstance().contextSharingMode,
      StudioBotProjectSettings.getInstance(project).projectContextSharing,
    ).onEach {
      updateContextProviderDisplays()
    }.launchIn(coroutineScope)

    // Initialize
    coroutineScope.launch {
      updateContextProviderDisplays()
    }

    // What the user added to the context (e.g. with "Add to context", kept across restarts) shows in the chat's
    // drawer too, also after the drawer was loaded from the chat session.
    combine(ContextDrawerPersister.getInstance().allUserAttachments, state.userAttachmentsStateFlow) { added, shown -> added.filter { a -> shown.none { it.id == a.id } } }
      .onEach { missing -> if (missing.isNotEmpty()) addUserAttachments(missing) }
      .launchIn(coroutineScope)
  }

  /**
   * Adds a list of attachments created by the user.
   *
   * @param attachments A list of attachments to add.
   */
  fun addUserAttachments(attachments: List<ContextDrawerAttachment>) {
    // Filtering first means local files outside the project never reach the state.
    val filteredAttachments = filterAttachments(attachments)
    state.addAttachments(filteredAttachments)
  }

  fun clearUserAttachments() {
    state.clearUserAttachments()
  }

  @RequiresBackgroundThread
  internal suspend fun updateContextProviderDisplays() {
    // Update the UI itself to reflect context provider status, including the initial state, if
    // context sharing is enabled.
    val contextProviders = ChatContextProvider.getProviders().let { providers ->
      val stateProviders = state.contextProviders
      if (StudioBotAppSettings.getInstance().isContextSharingEnabled(project)) {
        providers.map { provider ->
          val displayInfo = provider.getContextDrawerDisplayInfo(project)
          // A provider already in the state keeps its current enabled flag, so a user's toggle
          // survives settings changes; a new provider takes its display default, or true when it
          // has no display info.
          val enabledState = if (stateProviders?.any { it.provider == provider } == true) {
            stateProviders.first { it.provider == provider }.enabled
          } else if (displayInfo != null) {
            displayInfo.enabledByDefault
          } else {
            true
          }

          ContextDrawerState.ContextProviderWithDisplayInfo(provider, displayInfo, enabledState)
        }
      } else {
        // With context sharing off the provider list becomes null, so the next enable finds no
        // prior state and every provider starts again from its defaults.
        null
      }
    }

    state.contextProviders = contextProviders
  }
}
