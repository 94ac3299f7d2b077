/*
 * Backs a settings page with one immutable UiState held in a MutableStateFlow. updateUiState swaps
 * the snapshot and redraws the Swing Panel through show, and the panel's listeners write user
 * edits back into the state. show raises a showing flag so that events fired by its own setters
 * are not taken as edits. Search and install run on a Default-dispatcher scope and switch to the
 * EDT before touching the panel. apply copies the editor text, toggle and registry URL into
 * McpSettings and reloads the host, and reset restores them from disk.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.ui.text.TextRange
import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.McpHostImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.io.File
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The MCP servers settings page: the master toggle, the registry's marketplace (search, install)
 * and the installed servers as the mcp.json text.
 */
class McpServersConfigurable(private val project: Project) : Configurable {
  enum class Tab { MARKETPLACE, INSTALLED }

  enum class InstalledView { LIST, EDITOR }

  /**
   * One snapshot of the page. Only editorText, mcpServersEnabled and registryUrl are persisted;
   * the other fields are view state that isModified ignores.
   */
  data class UiState(
    val tab: Tab = Tab.MARKETPLACE,
    val editorText: String = "",
    val selection: TextRange = TextRange(0, 0),
    val installedView: InstalledView = InstalledView.LIST,
    val mcpServersEnabled: Boolean = false,
    val registryUrl: String = McpRegistryService.DEFAULT_REGISTRY_URL,
    val searchResults: List<McpRegistryEntry> = emptyList(),
    val message: String = "",
  )

  private val settings = McpSettings.getInstance()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Starts from the persisted values, so an opened page shows what apply last wrote.
   */
  private val state = MutableStateFlow(savedState())
  /**
   * Null before createComponent and after disposeUIResources; while it is null, updateUiState
   * changes only the state.
   */
  private var component: Panel? = null

  /**
   * search switches to this dispatcher before calling updateUiState, because updateUiState writes
   * into Swing components.
   */
  val edtDispatcher: CoroutineDispatcher = Dispatchers.EDT

  val uiState: UiState
    get() = state.value

  /** The mcp.json in the editor, or null while its text is not valid. */
  val currentConfig: McpServers?
    get() = runCatching { McpHostImpl.mcpJson.decodeFromString(McpServers.serializer(), uiState.editorText) }.getOrNull()

  /** The project's MCP host, whose registry signs in to servers. */
  val serverRegistry: McpHostImpl
    get() = McpHost.getInstance(project) as McpHostImpl

  /**
   * Always redraws the panel from the new snapshot. The panel's document listeners instead write
   * state.value directly, so typing does not re-set the text it came from.
   */
  fun updateUiState(transform: (UiState) -> UiState) {
    state.value = transform(state.value)
    component?.show(state.value)
  }

  private fun savedState() =
    UiState(editorText = settings.readConfigText(), mcpServersEnabled = settings.mcpServersEnabled, registryUrl = settings.registryUrl)

  /** Lists the registry's servers matching [query]. */
  suspend fun search(query: String) {
    // The fetch runs on the caller's dispatcher, which is the Default scope when the Search button
    // starts it, not the EDT.
    val result = McpRegistryService.getInstance().fetchServers(uiState.registryUrl, query)
    withContext(edtDispatcher) {
      // A failed fetch clears the old results and shows the error text in the message label.
      when (result) {
        is McpRegistryService.FetchResult.Success -> updateUiState { it.copy(searchResults = result.servers, message = "${result.servers.size} servers") }
        is McpRegistryService.FetchResult.Error -> updateUiState { it.copy(searchResults = emptyList(), message = result.message) }
      }
    }
  }

  /** Adds [entry] to the config, with the runners found on this machine. */
  suspend fun install(entry: McpRegistryEntry) =
    installServerAndAuthenticate(entry, filterNpx = !onPath("npx"), filterDocker = !onPath("docker"), filterPython = !onPath("uvx"))

  /**
   * True when some PATH directory holds an executable file with exactly this name. install passes
   * the negation, so a missing runner sets its filter flag to true.
   */
  private fun onPath(command: String) =
    System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, command).canExecute() }

  override fun getDisplayName(): String = "MCP Servers"

  /**
   * Remembers the panel so later updates reach it, and fills it from the current state at once.
   */
  override fun createComponent(): JComponent = Panel().also { component = it; it.show(uiState) }

  /**
   * Compares against the file on disk, not a cached copy, so an mcp.json changed outside the page
   * also counts as modified.
   */
  override fun isModified(): Boolean =
    uiState.editorText != settings.readConfigText() || uiState.mcpServersEnabled != settings.mcpServersEnabled || uiState.registryUrl != settings.registryUrl

  override fun apply() {
    settings.writeConfigText(uiState.editorText)
    settings.mcpServersEnabled = uiState.mcpServersEnabled
    settings.registryUrl = uiState.registryUrl
    // The reload runs in the host's own scope, so cancelling this page's scope in
    // disposeUIResources does not stop it.
    serverRegistry.scope.launch { serverRegistry.reload() }
  }

  override fun reset() {
    // Keeps the marketplace results, so a reset reverts the saved fields without clearing a
    // search; the tab, selection and message go back to their defaults.
    updateUiState { savedState().copy(searchResults = it.searchResults) }
  }

  override fun disposeUIResources() {
    component = null
    // Cancels searches and installs still running for this page.
    scope.cancel()
  }

  private inner class Panel : JPanel(BorderLayout()) {
    private val enabled = JCheckBox("Enable MCP servers")
    private val registry = JTextField(40)
    private val query = JTextField(30)
    private val results = DefaultListModel<McpRegistryEntry>()
    private val list = JList(results)
    private val message = JLabel()
    private val editor = JTextArea(20, 60)
    private val tabs = JTabbedPane()
    /**
     * True while show copies state into the widgets; the listeners check it to ignore the events
     * those setters fire.
     */
    private var showing = false

    init {
      val top = JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(enabled); add(JLabel("Registry:")); add(registry) }
      enabled.addActionListener { if (!showing) updateUiState { it.copy(mcpServersEnabled = enabled.isSelected) } }
      registry.addActionListener { updateUiState { it.copy(registryUrl = registry.text.trim()) } }
      // Each keystroke stores the trimmed URL without redrawing, so the next search uses it even
      // if Enter was never pressed.
      registry.document.addDocumentListener(
        object : javax.swing.event.DocumentListener {
          override fun insertUpdate(e: javax.swing.event.DocumentEvent) = registryEdited()
          override fun removeUpdate(e: javax.swing.event.DocumentEvent) = registryEdited()
          override fun changedUpdate(e: javax.swing.event.DocumentEvent) = registryEdited()
        }
      )
      list.cellRenderer = javax.swing.ListCellRenderer<McpRegistryEntry> { _, value, _, selected, _ ->
        JLabel("${value.title ?: value.name} — ${value.description}").apply { isOpaque = selected }
      }
      val searchButton = JButton("Search").apply { addActionListener { scope.launch { search(query.text) } } }
      // Does nothing when no row is selected.
      val installButton = JButton("Install").apply { addActionListener { list.selectedValue?.let { scope.launch { install(it) } } } }
      val marketplace =
        JPanel(BorderLayout()).apply {
          add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(query); add(searchButton); add(installButton); add(message) }, BorderLayout.NORTH)
          add(JScrollPane(list), BorderLayout.CENTER)
        }
      editor.document.addDocumentListener(
        object : javax.swing.event.DocumentListener {
          override fun insertUpdate(e: javax.swing.event.DocumentEvent) = edited()
          override fun removeUpdate(e: javax.swing.event.DocumentEvent) = edited()
          override fun changedUpdate(e: javax.swing.event.DocumentEvent) = edited()
        }
      )
      tabs.addTab("Marketplace", marketplace)
      tabs.addTab("Installed", JScrollPane(editor))
      // Tab.entries follows the order in which the two tabs are added, so the selected index maps
      // directly to a Tab.
      tabs.addChangeListener { if (!showing) updateUiState { it.copy(tab = Tab.entries[tabs.selectedIndex]) } }
      add(top, BorderLayout.NORTH)
      add(tabs, BorderLayout.CENTER)
    }

    private fun edited() {
      // Writes the state directly rather than through updateUiState, so show does not re-set the
      // text area while the user types.
      if (!showing) state.value = state.value.copy(editorText = editor.text)
    }

    private fun registryEdited() {
      if (!showing) state.value = state.value.copy(registryUrl = registry.text.trim())
    }

    fun show(ui: UiState) {
      showing = true
      try {
        enabled.isSelected = ui.mcpServersEnabled
        if (registry.text != ui.registryUrl) registry.text = ui.registryUrl
        // The text is set only when it differs, because setting it fires document events and moves
        // the caret.
        if (editor.text != ui.editorText) editor.text = ui.editorText
        editor.select(ui.selection.start, ui.selection.end)
        // The list is rebuilt only when the results change, which keeps the user's selection
        // across other updates.
        if (results.elements().toList() != ui.searchResults) {
          results.clear()
          ui.searchResults.forEach(results::addElement)
        }
        message.text = ui.message
        tabs.selectedIndex = ui.tab.ordinal
      } finally {
        showing = false
      }
    }
  }
}

/** The end offset of the JSON value after the key ending at [from]: past its closing bracket, or before the next `,` or `}`. */
internal fun findJsonValueEnd(text: String, from: Int): Int {
  // Starts just past the first ':' at or after from; with no ':', the value runs to the end of the
  // text.
  var i = text.indexOf(':', from).takeIf { it >= 0 }?.plus(1) ?: return text.length
  while (i < text.length && text[i].isWhitespace()) i++
  var depth = 0
  var inString = false
  while (i < text.length) {
    val c = text[i]
    when {
      // A backslash inside a string skips the next character, so an escaped quote does not close
      // the string.
      inString && c == '\\' -> i++
      c == '"' -> {
        inString = !inString
        // A value that is itself a string ends just past its closing quote.
        if (!inString && depth == 0) return i + 1
      }
      inString -> {}
      c == '{' || c == '[' -> depth++
      c == '}' || c == ']' -> {
        // A closing bracket at depth 0 belongs to the enclosing object, so a bare value ends
        // before it: for {"b": 3}, the scan passes 3 and returns the index of '}'.
        if (depth == 0) return i
        // Closing the value's own outermost bracket ends it just past that bracket: in {"a": [1,
        // 2]}, ']' is at index 11, so the result is 12.
        if (--depth == 0) return i + 1
      }
      // Commas inside strings or brackets are passed over, so only a top-level comma ends a bare
      // value such as a number.
      c == ',' && depth == 0 -> return i
    }
    i++
  }
  return text.length
}
