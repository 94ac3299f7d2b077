/*
 * Edits a working copy of the saved model providers. Reset loads it from ModelDataStateManager and
 * lets each registered configuration fill in defaults; the list and the details pane display it;
 * apply validates it, saves it and reloads. Changes are detected by comparing the copy's JSON with
 * the JSON taken at the last reset. The details pane is rebuilt on each selection change, with a
 * fresh Disposable for the section it shows.
 */
package com.android.studio.ml.modelproviders

import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.panel
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.ListSelectionModel
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The settings page of the model providers the user set up: a list of providers to add to and
 * remove from, and for the selected one the section of its kind (registered on
 * [ModelProviderSettingsConfiguration.EP_NAME]) and its models, each of which can be enabled for
 * the model picker.
 */
class ModelProviderConfigurable(private val project: Project? = null) : Configurable {
  /**
   * Read from the extension point on each use, so every access sees the current registrations.
   */
  private val configurations: List<ModelProviderSettingsConfiguration>
    get() = ModelProviderSettingsConfiguration.EP_NAME.extensionList

  /**
   * The working copy; listModel only mirrors it for the JList and is refilled from it by
   * refreshList.
   */
  private val providers = mutableListOf<ProviderDetails>()
  private val listModel = DefaultListModel<ProviderDetails>()
  private val list = JList(listModel).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION }
  private val details = JPanel(BorderLayout())
  /**
   * Owns the current details section; it is disposed and replaced each time showDetails runs.
   */
  private var detailsDisposable: Disposable = Disposer.newDisposable()
  /**
   * JSON of the providers at the last reset, the baseline isModified compares against.
   */
  private var savedJson = ""
  private var component: JComponent? = null

  override fun getDisplayName(): String = "Model Providers"

  /**
   * Builds the panel once and caches it until disposeUIResources. The final reset fills the list;
   * since no row is selected yet, the index stays -1 and the details pane is left empty.
   */
  override fun createComponent(): JComponent =
    component
      ?: JPanel(BorderLayout()).also { root ->
        list.cellRenderer =
          object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(l: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean) =
              super.getListCellRendererComponent(l, (value as? ProviderDetails)?.let(::describe), index, selected, focus)
          }
        list.addListSelectionListener { if (!it.valueIsAdjusting) showDetails() }
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
        configurations.forEach { configuration ->
          buttons.add(JButton("Add ${configuration.supportedProviderType.name.lowercase()}").apply { addActionListener { add(configuration.supportedProviderType) } })
        }
        buttons.add(JButton("Remove").apply { addActionListener { remove() } })
        val left = JPanel(BorderLayout()).apply {
          add(JScrollPane(list), BorderLayout.CENTER)
          add(buttons, BorderLayout.SOUTH)
        }
        root.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, JScrollPane(details)), BorderLayout.CENTER)
        component = root
        reset()
      }

  /**
   * The JSON comparison catches any change to what the serializer writes; keys held in
   * apiKeyHolder are checked separately.
   */
  override fun isModified(): Boolean =
    encode(providers) != savedJson ||
      providers.any { (it.providerData as? ProviderData.RemoteProviderData)?.apiKeyHolder?.isModified == true }

  override fun apply() {
    configurations.forEach { configuration ->
      val validation = configuration.doDataValidations(providers)
      // The first configuration that reports an error stops apply with a ConfigurationException
      // naming the provider at the reported index. All validations run before any configuration
      // saves.
      validation.error?.let { throw ConfigurationException("${describe(providers[validation.index])}: ${it.message}") }
    }
    configurations.forEach { it.saveSettings(providers) }
    ModelDataStateManager.getInstance().saveState(providers.toList())
    // Reloading makes the saved state the new baseline, so isModified turns false.
    reset()
  }

  override fun reset() {
    val selected = list.selectedIndex
    providers.clear()
    providers += ModelDataStateManager.getInstance().loadState()
    configurations.forEach { it.loadDefaultSettings(providers) }
    savedJson = encode(providers)
    // Keeps the selected row when it still exists. With row 3 selected and 2 providers reloaded,
    // row 1 is selected; with no providers the index becomes -1 and the details pane is cleared.
    refreshList(selected.coerceAtMost(providers.size - 1))
  }

  override fun disposeUIResources() {
    Disposer.dispose(detailsDisposable)
    component = null
  }

  /** Selects the first provider of the asked type, adding one when there is none. */
  fun select(open: OpenProviderSettings) {
    // Makes sure the list exists and holds the loaded providers before selecting.
    createComponent()
    when (open) {
      is OpenProviderSettings.WithProviderType -> {
        val index = providers.indexOfFirst { it.providerType == open.providerType }
        if (index >= 0) list.selectedIndex = index else add(open.providerType)
      }
    }
  }

  /** Adds a new provider of [type] and selects it. */
  fun add(type: ProviderType) {
    val data =
      when (type) {
        // A new remote provider starts with the OpenAI schema; types other than remote and Gemma
        // get no provider data.
        ProviderType.REMOTE -> ProviderData.RemoteProviderData(schema = ProviderData.RemoteProviderData.ApiSchema.OPENAI)
        ProviderType.GEMMA -> ProviderData.GemmaProviderData()
        else -> null
      }
    providers += ProviderDetails(type, providerData = data)
    // Runs over the whole list again so the new provider gets its defaults.
    configurations.forEach { it.loadDefaultSettings(providers) }
    refreshList(providers.size - 1)
  }

  private fun remove() {
    val index = list.selectedIndex.takeIf { it >= 0 } ?: return
    providers.removeAt(index)
    // Selects the row above the removed one, or row 0. Removing row 0 of 3 selects row 0 of the
    // remaining 2; removing the only row gives -1 and clears the details.
    refreshList((index - 1).coerceAtLeast(0).coerceAtMost(providers.size - 1))
  }

  private fun refreshList(select: Int) {
    listModel.clear()
    providers.forEach { listModel.addElement(it) }
    // Setting the selection fires the selection listener, which shows the details; with no row to
    // select, the details are shown, and so cleared, directly.
    if (select >= 0) list.selectedIndex = select else showDetails()
  }

  private fun showDetails() {
    // Disposing first releases what the previous section registered on the old Disposable.
    Disposer.dispose(detailsDisposable)
    detailsDisposable = Disposer.newDisposable()
    details.removeAll()
    val provider = list.selectedValue
    if (provider != null) {
      val box = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
      val configuration = configurations.firstOrNull { it.supportedProviderType == provider.providerType }
      if (configuration != null) {
        // The section's refresh callback rebuilds the models list for every type except Gemma.
        val info: ModelProviderInfoConfiguration =
          configuration.providerInfoUiConfiguration({ provider }, { if (provider.providerType != ProviderType.GEMMA) showModels(provider, box) }, projectOrDefault(), detailsDisposable)
        box.add(panel { info.setupUi(this) })
        info.update()
      }
      // The Gemma section lists and enables its models itself.
      if (provider.providerType != ProviderType.GEMMA) showModels(provider, box)
      details.add(box, BorderLayout.NORTH)
    }
    details.revalidate()
    details.repaint()
  }

  private fun showModels(provider: ProviderDetails, box: JPanel) {
    (box.components.firstOrNull { it.name == MODELS } as? JComponent)?.let { box.remove(it) }
    val models = JPanel().apply {
      name = MODELS
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      add(JLabel(if (provider.modelList.isEmpty()) "No models yet" else "Models offered in the model picker:"))
      // Each checkbox sets the enabled flag on the provider's model object directly, which is how
      // the working copy changes.
      provider.modelList.forEach { model ->
        add(JCheckBox(model.name, model.enabled).apply { addActionListener { model.enabled = isSelected } })
      }
    }
    box.add(models)
    box.revalidate()
    list.repaint()
  }

  private fun projectOrDefault(): Project =
    project ?: com.intellij.openapi.project.ProjectManager.getInstance().defaultProject

  private fun describe(provider: ProviderDetails): String =
    when (val data = provider.providerData) {
      is ProviderData.RemoteProviderData -> "Remote: ${data.url.ifBlank { "(no URL)" }}"
      is ProviderData.GemmaProviderData -> "Local Gemma"
      null -> provider.providerType.name
    }

  /**
   * Uses the shared Json with encodeDefaults, so fields at their default values are written too
   * and take part in the comparison.
   */
  private fun encode(list: List<ProviderDetails>) = json.encodeToString(ListSerializer(ProviderDetails.serializer()), list)

  companion object {
    private const val MODELS = "models"
    private val json = Json { encodeDefaults = true }

    /** Opens the settings on this page, showing what [open] asks for. */
    fun openSettings(project: Project?, open: OpenProviderSettings) {
      // The dialog creates this configurable, and the callback then selects or adds the requested
      // provider.
      ShowSettingsUtil.getInstance().showSettingsDialog(project, ModelProviderConfigurable::class.java) { it.select(open) }
    }
  }
}
