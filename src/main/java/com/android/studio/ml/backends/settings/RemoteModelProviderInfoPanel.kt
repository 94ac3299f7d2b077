/*
 * Edits a remote provider's settings in place. Field listeners write each change straight into the
 * current provider's RemoteProviderData, and update copies that data back into the fields. While
 * update runs, the updating flag makes data() return null, so the listeners do not write back the
 * values being loaded. fetch runs the model request on an IO scope that ends with the disposable,
 * then applies the result on the Swing thread.
 */
package com.android.studio.ml.backends.settings

import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Panel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The part of the model providers page for a remote provider: its URL, protocol and API key, and
 * a button that fetches its model list from the server.
 */
class RemoteModelProviderInfoPanel(
  providerType: ProviderType,
  private val getCurrentProvider: () -> ProviderDetails,
  private val refreshParentUi: () -> Unit,
  private val fetchModels: suspend (ProviderDetails) -> Result<List<ModelDetails>>,
  disposable: Disposable,
) : ModelProviderInfoConfiguration(providerType) {
  /**
   * The SupervisorJob keeps one failed fetch from cancelling later ones; the disposable cancels
   * the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope -> Disposer.register(disposable) { scope.cancel() } }
  private val urlField = JTextField(40)
  private val schemaBox = JComboBox(ProviderData.RemoteProviderData.ApiSchema.entries.toTypedArray())
  private val apiKeyField = JPasswordField(40)
  private val fetchButton = JButton("Fetch Models")
  private val status = JLabel("")
  private var updating = false

  init {
    urlField.document.addDocumentListener(onChange { data()?.url = urlField.text })
    // Each edit replaces the held key with the whole text of the field.
    apiKeyField.document.addDocumentListener(onChange { data()?.apiKeyHolder?.set(String(apiKeyField.password)) })
    // Checks updating too, though data() already returns null while updating.
    schemaBox.addActionListener { if (!updating) data()?.schema = schemaBox.selectedItem as ProviderData.RemoteProviderData.ApiSchema }
    fetchButton.addActionListener { fetch() }
  }

  override fun setupUi(builder: Panel) {
    builder.row("URL:") { cell(urlField) }
    builder.row("API:") { cell(schemaBox) }
    builder.row("API key:") { cell(apiKeyField) }
    builder.row { cell(fetchButton); cell(status) }
  }

  /**
   * Does nothing when the current provider has no remote data.
   */
  override fun update() {
    val data = data() ?: return
    updating = true
    urlField.text = data.url
    // A provider without a schema shows OPENAI; the listener is muted, so that choice is not
    // written back.
    schemaBox.selectedItem = data.schema ?: ProviderData.RemoteProviderData.ApiSchema.OPENAI
    // The field is cleared rather than filled, so the stored key is not shown, and the muted
    // listener leaves the held key as it is.
    apiKeyField.text = ""
    status.text = ""
    updating = false
  }

  /** Fetches the models of the current provider into its model list, keeping the enabled ones enabled. */
  fun fetch() {
    // The provider is captured now, so the result goes to it even if the selection changes during
    // the fetch.
    val provider = getCurrentProvider()
    status.text = "Fetching models…"
    scope.launch {
      val result = fetchModels(provider)
      SwingUtilities.invokeLater {
        result
          .onSuccess { models ->
            val enabled = provider.modelList.filter { it.enabled }.map { it.identifier }.toSet()
            provider.modelList = models.map { it.copy(enabled = it.identifier in enabled) }
            status.text = "${models.size} models"
            refreshParentUi()
          }
          .onFailure { status.text = it.message ?: it.toString() }
      }
    }
  }

  private fun data(): ProviderData.RemoteProviderData? =
    if (updating) null else getCurrentProvider().providerData as? ProviderData.RemoteProviderData

  private fun onChange(action: () -> Unit) =
    object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = action()

      override fun removeUpdate(e: DocumentEvent) = action()

      override fun changedUpdate(e: DocumentEvent) = action()
    }
}
