// The stand-in IDE's Settings dialog: the configurables plugin.xml registers (<applicationConfigurable>,
// <projectConfigurable>), one page each, with OK / Apply / Cancel.
package standin.ide

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import com.intellij.openapi.options.ex.Settings
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

/** A registered settings page: its name, id and how to make it. */
class ConfigurableEntry(val name: String, val id: String?, val className: String, val isProjectLevel: Boolean) {
  fun make(project: Project?): Configurable =
    Instantiator.create(Instantiator.load(className), if (isProjectLevel) project ?: DataContexts.currentProject() else project, null) as Configurable

  override fun toString() = name
}

object SettingsDialog {
  private val LOG = Logger.getInstance(SettingsDialog::class.java)

  fun entries(): List<ConfigurableEntry> {
    val xml = StandInIde.application().pluginXml
    // Pages form one flat list with no groups or parents, and an extension that names only a
    // provider is left out, unlike the platform.
    return listOf("applicationConfigurable" to false, "projectConfigurable" to true).flatMap { (kind, projectLevel) ->
      xml.extensions("com.intellij.$kind").mapNotNull { ext ->
        val className = ext.attr("instance") ?: ext.attr("implementation") ?: return@mapNotNull null
        val fromBundle = ext.attr("key")?.let { key -> bundleText(ext.attr("bundle") ?: xml.resourceBundle, key) }
        ConfigurableEntry(ext.attr("displayName") ?: fromBundle ?: ext.attr("id") ?: className.substringAfterLast('.'), ext.attr("id"), className, projectLevel)
      }
    }
  }

  private fun bundleText(bundle: String?, key: String): String? =
    bundle?.let { runCatching { java.util.ResourceBundle.getBundle(it).getString(key) }.getOrNull() }

  /** Finds the page by display name or id (case-insensitive), or the first whose configurable [matcher] accepts. */
  fun show(project: Project?, nameToSelect: String?, matcher: ((Configurable) -> Boolean)?) {
    SwingUtilities.invokeLater { open(project, nameToSelect, matcher) }
  }

  /** The open dialogs' Settings, for the data context of their components. */
  private val openDialogs = java.util.concurrent.ConcurrentHashMap<java.awt.Window, Settings>()

  fun settingsFor(component: java.awt.Component?): Settings? =
    component?.let { SwingUtilities.getWindowAncestor(it) ?: it as? java.awt.Window }?.let { openDialogs[it] }

  private fun open(project: Project?, nameToSelect: String?, matcher: ((Configurable) -> Boolean)?) {
    val entries = entries()
    val made = HashMap<ConfigurableEntry, Pair<Configurable, JComponent>>()
    // Not modal, where the platform's Settings dialog is.
    val dialog = JDialog(null as java.awt.Frame?, "Settings", false)
    val model = DefaultListModel<ConfigurableEntry>().apply { entries.forEach { addElement(it) } }
    val list = JList(model).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION }
    val page = JPanel(BorderLayout())

    fun pageOf(entry: ConfigurableEntry): Pair<Configurable, JComponent>? = made[entry] ?: try {
      val configurable = entry.make(project)
      val component = configurable.createComponent() ?: JLabel("(no options)")
      configurable.reset()
      (configurable to component).also { made[entry] = it }
    } catch (e: Throwable) {
      LOG.warn("Cannot open settings page ${entry.name}", e)
      null
    }

    list.addListSelectionListener {
      val entry = list.selectedValue ?: return@addListSelectionListener
      page.removeAll()
      page.add(JLabel(entry.name).apply { font = font.deriveFont(font.size2D + 3f) }, BorderLayout.NORTH)
      page.add(JScrollPane(pageOf(entry)?.second ?: JLabel("This page could not be opened")), BorderLayout.CENTER)
      page.revalidate()
      page.repaint()
    }
    // A failed apply is only logged; the platform shows its message in the dialog and keeps the
    // dialog open.
    fun apply() = made.values.forEach { (c, _) -> if (c.isModified) runCatching { c.apply() }.onFailure { LOG.warn("apply failed", it) } }
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(JButton("OK").apply { addActionListener { apply(); dialog.dispose() } })
      // Apply stays enabled whether or not any page is modified, unlike the platform's button.
      add(JButton("Apply").apply { addActionListener { apply() } })
      add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
    }
    dialog.addWindowListener(object : java.awt.event.WindowAdapter() {
      override fun windowClosed(e: java.awt.event.WindowEvent) {
        openDialogs.remove(dialog)
        made.values.forEach { (c, _) -> runCatching { c.disposeUIResources() } }
      }
    })
    openDialogs[dialog] = object : Settings() {
      override fun <T : Configurable> find(type: Class<T>): T? =
        entries.firstNotNullOfOrNull { e -> made[e]?.first?.takeIf { type.isInstance(it) } ?: if (e.className == type.name) pageOf(e)?.first else null }?.let { type.cast(it) }

      override fun find(id: String): Configurable? = entries.firstOrNull { it.id == id }?.let { pageOf(it)?.first }

      override fun select(configurable: Configurable?): Promise<Any?> {
        val index = entries.indexOfFirst { e -> made[e]?.first === configurable }
        if (index >= 0) list.selectedIndex = index
        return resolvedPromise(null)
      }
    }
    dialog.contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(list), page).apply { dividerLocation = 220 }, BorderLayout.CENTER)
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.size = Dimension(900, 600)
    dialog.setLocationRelativeTo(null)
    val index = entries.indexOfFirst { e ->
      nameToSelect != null && (e.name.equals(nameToSelect, true) || e.id.equals(nameToSelect, true))
    }.takeIf { it >= 0 } ?: entries.indexOfFirst { e -> matcher != null && pageOf(e)?.first?.let(matcher) == true }.takeIf { it >= 0 } ?: 0
    if (entries.isNotEmpty()) list.selectedIndex = index
    dialog.isVisible = true
    println("settings: opened ${entries.getOrNull(index)?.name ?: "(no pages)"}")
  }
}
