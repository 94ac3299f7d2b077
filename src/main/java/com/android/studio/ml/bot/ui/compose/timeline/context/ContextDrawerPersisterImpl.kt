package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.TERMINAL_ICON
import com.android.studio.ml.TerminalService
import com.android.studio.ml.bot.history.HistoryPersister
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.bot.ui.compose.timeline.toContextDrawerAttachment
import com.android.tools.idea.studiobot.StudioBot
import com.google.studiobot.ui.querybox.TerminalReference
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.nio.file.Path
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Persist context drawer attachments in a file.
 *
 * Only persisting the user attachments.
 */
internal class ContextDrawerPersisterImpl(coroutineScope: CoroutineScope) : ContextDrawerPersister {

  private companion object {
    val STORE_PATH: Path =
      PathManager.getSystemDir().resolve("caches").resolve("gemini-context-drawer.txt")
  }

  private val persister =
    HistoryPersister(
      STORE_PATH,
      identifier = "ContextDrawerPersisterImpl",
      persistWriter = ::serializeEntries,
      persistReader = ::deserializeEntries,
    )

  private val _allUserAttachments: MutableStateFlow<PersistentList<ContextDrawerAttachment>> =
    MutableStateFlow(persistentListOf())

  override val allUserAttachments: StateFlow<List<ContextDrawerAttachment>> =
    _allUserAttachments.asStateFlow()

  init {
    coroutineScope.launch {
      val existingAttachments = withContext(Dispatchers.IO) { persister.readPersistedState() }
      // What was added before loading finished is kept after the restored entries.
      _allUserAttachments.update { added -> existingAttachments.toPersistentList().let { it.addAll(added.filterNot(it::contains)) } }
      // The restored entries are in the flow before the persister starts watching it.
      persister.launchPersister(
        coroutineScope,
        persistState = allUserAttachments,
        Dispatchers.IO,
      )
    }
  }

  override fun addAttachments(attachments: Collection<ContextDrawerAttachment>) {
    // Only entries already in the list are filtered out, so a duplicate inside the incoming
    // collection is still added twice.
    _allUserAttachments.update { list -> list.addAll(attachments.filterNot(list::contains)) }
  }

  override fun removeAttachment(attachment: ContextDrawerAttachment) {
    // A persistent list's remove drops only the first equal element.
    _allUserAttachments.update { list -> list.remove(attachment) }
  }

  override fun removeAttachments(attachments: Collection<ContextDrawerAttachment>) {
    _allUserAttachments.update { list -> list.removeAll(attachments) }
  }

  override fun removeInvalidAttachments(project: Project) {
    // Each removeAll returns a new list, so the three filters run in sequence. Terminals are
    // checked only against this project.
    _allUserAttachments.update { list ->
      list
        .removeAll {
          // Remove attachments for local files that no longer exist
          it is LocalFileAttachment && !it.path.toFile().exists()
        }
        .removeAll {
          // Remove attachments for files that are being excluded with .aiexclude
          it is LocalFileAttachment &&
            StudioBot.getInstance().aiExcludeService(project).isFileExcluded(it.path)
        }
        .removeAll {
          // Remove terminals that are no longer active
          it is Attachment.Terminal &&
            TerminalService.getInstance(project).isTerminalPresent(it.id).not()
        }
    }
  }

  override fun clearUserAttachments() {
    _allUserAttachments.update { it.clear() }
  }

  /**
   * Serializes the list of [entries] to an [outputStream].
   *
   * Each entry's id is written as a string on a new line.
   */
  private fun serializeEntries(entries: List<ContextDrawerAttachment>, outputStream: BufferedOutputStream) {
    // Write attachment ids separated by new line
    outputStream.bufferedWriter().use { writer ->
      entries.forEach { entry ->
        writer.write(entry.id)
        // Each entry takes one line, and the reader treats every line as one id.
        writer.write("\n")
      }
    }
  }

  /**
   * Deserializes the content of the [inputStream] into a list of [ContextDrawerAttachment]
   * objects. The format of the [inputStream] is expected to match what was written by
   * [serializeEntries].
   *
   * @param inputStream The input stream containing the serialized data.
   * @return A list containing the deserialized [ContextDrawerAttachment].
   */
  private fun deserializeEntries(
    inputStream: BufferedInputStream
  ): List<ContextDrawerAttachment> {
    // A line that is neither an active terminal id nor a path the file system can find is skipped,
    // so the restored list can be shorter than the one written. An empty file gives an empty list.
    return inputStream
      .bufferedReader()
      .useLines { sequence ->
        sequence
          .mapNotNull attachment@{ line ->
            // Try to create a Terminal attachment
            val isTerminal =
              ProjectManager.getInstance().openProjects.any { project ->
                TerminalService.getInstance(project).isTerminalPresent(line)
              }
            // The terminal check comes first, so a line matching an active terminal in any open
            // project never becomes a file attachment.
            if (isTerminal) {
              return@attachment toContextDrawerAttachment(
                TerminalReference(line, false, TERMINAL_ICON)
              )
            }
            // Try to create a local file attachment
            val file = LocalFileSystem.getInstance().findFileByPath(line) ?: return@attachment null
            // TODO: Check if the file is excluded using .aiexclude
            val project = ProjectLocator.getInstance().guessProjectForFile(file)
            // The module lookup runs in a read action. With no project found, the module and
            // module name are null.
            val module = runReadAction {
              project?.let { ModuleUtilCore.findModuleForFile(file, project) }
            }
            // Strip the project name from the module name
            val moduleName = module?.name?.removePrefix((project?.name ?: "") + ".")
            // If project "App" has module "App.core", the module name passed here is "core". A
            // name without that prefix is kept as is.
            toContextDrawerAttachment(file, project, moduleName, true)
          }
          .toList()
      }
  }
}
