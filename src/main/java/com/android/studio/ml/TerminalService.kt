package com.android.studio.ml

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.icon.IconKey

/** The icon of terminal references and attachments. */
val TERMINAL_ICON: IconKey get() = AllIconsKeys.Toolwindows.Terminal

/**
 * The IDE terminals of a project that the chat can refer to. Terminals open through [open] (the IDE
 * terminal's widgets register here); this host has no terminal tool window, so none are open at first.
 */
@Service(Service.Level.PROJECT)
class TerminalService(private val project: Project) {
  data class TerminalInfo(val id: String, val isActive: Boolean, val selectedText: String? = null)

  private val terminals = linkedMapOf<String, String>()
  private var activeId: String? = null

  /** The text of the active terminal, by its name; null with no terminal open. */
  val activeTerminal: TerminalInfo?
    @Synchronized get() = activeId?.let { TerminalInfo(it, true) }

  @Synchronized
  fun open(id: String, text: String = "") {
    terminals[id] = text
    activeId = id
  }

  @Synchronized
  fun close(id: String) {
    terminals.remove(id)
    if (activeId == id) activeId = terminals.keys.lastOrNull()
  }

  @Synchronized fun getOpenTerminals(): List<TerminalInfo> = terminals.keys.map { TerminalInfo(it, it == activeId) }

  @Synchronized fun isTerminalPresent(id: String): Boolean = id in terminals

  /** The text terminal [id] shows (its output), or null when it is not open. */
  @Synchronized fun getOutput(id: String): String? = terminals[id]

  companion object {
    @JvmStatic fun getInstance(project: Project): TerminalService = project.getService(TerminalService::class.java)
  }
}
