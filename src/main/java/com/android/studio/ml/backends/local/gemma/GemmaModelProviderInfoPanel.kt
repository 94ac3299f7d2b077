package com.android.studio.ml.backends.local.gemma

import com.android.studio.ml.backends.local.LocalProviderBundle
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.android.studio.ml.util.HumanReadableUtil
import com.google.common.html.HtmlEscapers
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.util.Disposer
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.MAX_LINE_LENGTH_WORD_WRAP
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import kotlin.reflect.KMutableProperty1
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Configuration panel for the Local Gemma provider. This panel manages the lifecycle of Local
 * Gemma models handled by the background [GemmaModelService].
 *
 * It provides the UI for model management and synchronizes user settings with the provider
 * configuration state.
 */
class GemmaModelProviderInfoPanel
internal constructor(
    private val getCurrentProvider: () -> ProviderDetails?,
    private val disposable: Disposable,
    private val inferenceEngineProvider: InferenceEngineProvider,
    private val gemmaModelService: () -> GemmaModelService =
        { GemmaModelService.getInstance() },
) : ModelProviderInfoConfiguration(GEMMA_PROVIDER_TYPE) {

  /** Visibility toggle for the entire configuration panel. */
  internal val isVisible = AtomicBooleanProperty(false)

  /** Enabled state of the "Stop Server" button, set when models are loaded. */
  internal val isStopEnabled = AtomicBooleanProperty(false)

  /** The currently configured model download directory path. */
  internal val storageLocationProperty: AtomicProperty<String> =
      bindToSetting(AtomicProperty(""), ProviderData.GemmaProviderData::storageLocation)

  /** Duration (in minutes) before an idle model is unloaded from memory. */
  internal val timeoutProperty: AtomicProperty<Int> =
      bindToSetting(AtomicProperty(30), ProviderData.GemmaProviderData::inactivityTimeoutMinutes)

  /** Whether to serialize or parallelize generation requests in the queue manager. */
  internal val parallelRequestProcessingProperty: AtomicBooleanProperty =
      bindBooleanSetting(
          AtomicBooleanProperty(false),
          ProviderData.GemmaProviderData::parallelRequestProcessing,
      )

  /** Tracks if the current path in the storage location field matches the saved setting. */
  internal val isStorageLocationSavedProperty = AtomicBooleanProperty(true)

  /** State of downloaded model files for each individual Gemma variant. */
  internal val modelStatusProperties: Map<LocalGemmaModel, AtomicProperty<ModelStatus>> =
      LocalGemmaModel.entries.associateWith { AtomicProperty<ModelStatus>(ModelStatus.NotDownloaded) }

  /** Checkbox state for each model, mirrored to the enabled flag of its model details. */
  internal val modelEnabledProperties: Map<LocalGemmaModel, AtomicBooleanProperty> =
      LocalGemmaModel.entries.associateWith { AtomicBooleanProperty(false) }

  /** HTML status text of the local inference server (OK / Error or the server message). */
  internal val healthStatusTextProperty = AtomicProperty("")

  /** Performance or memory warnings specific to a particular Gemma variant. */
  internal val modelWarningTexts: Map<LocalGemmaModel, AtomicProperty<String>> =
      LocalGemmaModel.entries.associateWith { AtomicProperty("") }

  /** Snapshot of persisted settings used for UI validation and state tracking. */
  private var savedStorageLocationCache: String = ""

  /** Coroutine scope for the panel's lifespan. */
  private val panelScope: CoroutineScope =
      CoroutineScope(SupervisorJob() + Dispatchers.Main).apply {
        // Cancelling this scope when the disposable is disposed stops both polling loops. The
        // SupervisorJob keeps one failing child from cancelling the other.
        Disposer.register(disposable) { cancel() }
      }

  /** Active polling jobs for hardware monitoring and model status update. */
  private var pollingJobs: List<Job> = emptyList()

  // Runs after the property initializers above, so the settings write-back listeners from
  // bindToSetting are already attached when these are added.
  init {
    // Reactive listeners to synchronize UI state with persistent settings.
    storageLocationProperty.afterChange { newValue ->
      isStorageLocationSavedProperty.set(newValue == savedStorageLocationCache)
    }

    // A checkbox change is written straight into the matching model details of the current
    // provider. Models missing from its model list are ignored.
    modelEnabledProperties.forEach { (model, prop) ->
      prop.afterChange { isEnabled ->
        getCurrentProvider()?.let { details ->
          details.modelList.find { it.identifier == model.id }?.let { modelDetails ->
            modelDetails.enabled = isEnabled
          }
        }
      }
    }
  }

  /**
   * Starts background observers that update the UI based on the current state of Gemma model files
   * and the Gemma inference server. This includes monitoring the download progress/completion
   * reported by [GemmaModelService], the load status of models on the Gemma server, and the hardware
   * information in case underlying hardware cannot support a given variant of the model.
   */
  fun startStatusPolling(): List<Job> {

    val downloadStatusUpdater =
        panelScope.launch {
          // This collection never ends on its own and runs until the job or panelScope is
          // cancelled. A model absent from the emitted map is shown as NotDownloaded.
          gemmaModelService().modelStates.collect { states: Map<LocalGemmaModel, ModelStatus> ->
            LocalGemmaModel.entries.forEach { gemmaModel ->
              modelStatusProperties[gemmaModel]?.set(
                  states[gemmaModel] ?: ModelStatus.NotDownloaded
              )
            }
          }
        }

    val serverStatusUpdater =
        panelScope.launch {
          // Polls the server and hardware every 2 seconds until cancelled by update() or by
          // disposal.
          while (isActive) {
            // Query Gemma server
            isStopEnabled.set(inferenceEngineProvider.loadedModels().isNotEmpty())
            val health = inferenceEngineProvider.checkHealth()
            val healthStatus =
                if (health.statusAvailable()) {
                  // A blank server message falls back to "OK" for a 2xx status code and "Error"
                  // for anything else.
                  val message =
                      health.message.takeUnless { it.isBlank() } ?:
                          (if (health.statusCode in 200..299) "OK" else "Error")
                  val color = if (health.statusCode in 200..299) "#388E3C" else "#D32F2F"
                  // The server text is escaped before it goes into the HTML label, so markup in it
                  // shows as text.
                  val escapedMessage = HtmlEscapers.htmlEscaper().escape(message)
                  "<html>Server Status: <font color='$color'>$escapedMessage</font></html>" // NOI18N
                } else {
                  ""
                }
            // An empty string hides the status label through its visibleIf binding.
            healthStatusTextProperty.set(healthStatus)

            // Query hardware capabilities
            val maxDeviceRamMb = inferenceEngineProvider.listDevices().devices.maxOfOrNull { it.totalRamMb }

            // Models that might not work with current hardware get a tooltip warning
            LocalGemmaModel.entries.forEach { localGemmaModel ->
              when {
                // When no device is reported, maxOfOrNull gives null and every model gets the
                // no-acceleration warning.
                maxDeviceRamMb == null ->
                    modelWarningTexts[localGemmaModel]?.set(
                        LocalProviderBundle.message("gemma.no.gpu.acceleration.warning")
                    )

                // The values are shown in GiB by integer division. For example, 12000 MiB of
                // device RAM against a 16384 MiB minimum gives the arguments 11 and 16.
                maxDeviceRamMb < localGemmaModel.minimumRamMiB ->
                    modelWarningTexts[localGemmaModel]?.set(
                        LocalProviderBundle.message(
                            "gemma.not.enough.ram.warning",
                            maxDeviceRamMb / 1024,
                            localGemmaModel.minimumRamMiB / 1024,
                        )
                    )

                else -> modelWarningTexts[localGemmaModel]?.set("") // NOI18N
              }
            }
            // Sets the polling interval. Each pass makes three server calls: loaded models, health
            // and devices.
            delay(2000.milliseconds)
          }
        }
    // The caller owns these jobs and must cancel them. update() keeps them in pollingJobs for
    // that.
    return listOf(downloadStatusUpdater, serverStatusUpdater)
  }

  /** Updates the panel state from the currently selected provider. */
  override fun update() {
    // With no provider selected, nothing changes: running jobs keep running and visibility stays
    // as it is.
    val details = getCurrentProvider() ?: return

    val canHandle = canHandleProviderType(details.providerType)

    // Cancel any ongoing status updates before they are restarted
    pollingJobs.forEach { job -> job.cancel() }

    // For a non-Gemma provider the jobs stay cancelled and are not restarted.
    if (!canHandle) {
      isVisible.set(false)
      return
    }

    isVisible.set(true)
    // Every update() call restarts polling, so the previous jobs must already be cancelled above.
    pollingJobs = startStatusPolling()

    // This is null when the provider data is not Gemma data. The fields below then fall back to
    // defaults.
    val data = details.providerData as? ProviderData.GemmaProviderData
    // Try to load saved settings from disk to verify if current path is a saved one
    val savedData =
        ModelDataStateManager.getInstance()
            .loadState()
            .find { it.providerType == ProviderType.GEMMA }
            ?.providerData as?
            ProviderData.GemmaProviderData
    // Set before storageLocationProperty changes, so its afterChange listener compares against the
    // freshly loaded saved path.
    savedStorageLocationCache = savedData?.storageLocation ?: ""

    // These sets fire the checkbox listeners, which write the same values back into the model
    // list. Models absent from the list become unchecked.
    LocalGemmaModel.entries.forEach { model ->
      val isEnabledInList =
          details.modelList.find { it.identifier == model.id }?.enabled ?: false
      modelEnabledProperties[model]?.set(isEnabledInList)
    }

    // Each of these sets also goes through the bindToSetting listeners, writing the value back
    // into the same provider data.
    storageLocationProperty.set(data?.storageLocation ?: "")
    // Without data this falls back to 0 ("Never" in the combo box), not the initial 30.
    timeoutProperty.set(data?.inactivityTimeoutMinutes ?: 0)
    parallelRequestProcessingProperty.set(data?.parallelRequestProcessing ?: false)
    // Recomputed explicitly because the saved path may have changed even when the field value did
    // not.
    isStorageLocationSavedProperty.set(
        (data?.storageLocation ?: "") == savedStorageLocationCache
    )
  }

  /**
   * Writes every change of [property] to the given setting of the current provider's
   * [ProviderData.GemmaProviderData].
   */
  private fun <V> bindToSetting(
      property: AtomicProperty<V>,
      setter: KMutableProperty1<ProviderData.GemmaProviderData, V>,
  ): AtomicProperty<V> {
    // Changes are dropped while the current provider has no Gemma data.
    property.afterChange { newValue ->
      val data =
          getCurrentProvider()?.providerData as? ProviderData.GemmaProviderData ?: return@afterChange
      setter.set(data, newValue)
    }
    return property
  }

  /**
   * Writes every change of the boolean [property] to the given setting of the current provider's
   * [ProviderData.GemmaProviderData].
   */
  private fun bindBooleanSetting(
      property: AtomicBooleanProperty,
      setter: KMutableProperty1<ProviderData.GemmaProviderData, Boolean>,
  ): AtomicBooleanProperty {
    // Same write-back as bindToSetting, for AtomicBooleanProperty.
    property.afterChange { newValue ->
      val data =
          getCurrentProvider()?.providerData as? ProviderData.GemmaProviderData ?: return@afterChange
      setter.set(data, newValue)
    }
    return property
  }

  /** Fills the configuration builder with the model management and performance UI components. */
  override fun setupUi(builder: Panel) {
    builder.panel {
      row {
        text("For local AI workloads, Android Studio provides Gemma, an open-weight family of models from Google. These models are capable of many tasks hosted models are, however, the performance will vary based on the hardware capabilities of your device. Gemma can make mistakes, use code with caution. <a href='https://deepmind.google/models/gemma/gemma-4/'>More info</a>")
      }
      .bottomGap(BottomGap.MEDIUM)

      row {
        button("Stop Server") {
          // The scope is separate from panelScope, so stopping the server is not cancelled when
          // this panel is disposed.
          CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            GemmaServerLifecycleWatchdog.stopServer(disposable)
          }
        }
            .enabledIf(isStopEnabled)
        label("")
            .bindText(healthStatusTextProperty)
            .visibleIf(healthStatusTextProperty.transform { it.isNotEmpty() })
      }

      val tabbedPane = JBTabbedPane()
      // Stand-alone dialog panels, not nested rows of this panel
      val modelsPanel = com.intellij.ui.dsl.builder.panel {
        row {
          label("Name").bold()
          label("Actions").bold()
          label("State").bold()
        }
            .layout(RowLayout.PARENT_GRID) // Essential for column alignment across rows

        LocalGemmaModel.entries.forEach { gemmaModel ->
          val status = modelStatusProperties[gemmaModel] ?: return@forEach
          val isEnabledProp = modelEnabledProperties[gemmaModel] ?: return@forEach
          val warningProp = modelWarningTexts[gemmaModel] ?: return@forEach

          row {
            panel {
              row {
                checkBox(gemmaModel.displayName).bindSelected(isEnabledProp)
                icon(AllIcons.General.Warning)
                    .visibleIf(warningProp.transform { it.isNotEmpty() })
                    .applyToComponent {
                      // Seed the tooltip with the current warning, then follow later changes.
                      toolTipText = warningProp.get()
                      warningProp.afterChange { toolTipText = it }
                    }
              }
            }
            // Derived per model row and recomputed on every status change.
            val stateLabelText =
                AtomicProperty(
                    status.get().toLabelText(gemmaModel.approximateModelSize)
                )
            status.afterChange { stateLabelText.set(it.toLabelText(gemmaModel.approximateModelSize)) }

            // Download is shown for NotDownloaded and for Error, so a failed download can be
            // retried. Cancel is shown only while downloading and Delete only when ready. Any
            // other status hides all three.
            val isDownloadVisible =
                AtomicBooleanProperty(
                    status.get() is ModelStatus.NotDownloaded || status.get() is ModelStatus.Error
                )
            val isCancelVisible = AtomicBooleanProperty(status.get() is ModelStatus.Downloading)
            val isDeleteVisible = AtomicBooleanProperty(status.get() is ModelStatus.Ready)

            status.afterChange { s ->
              isDownloadVisible.set(s is ModelStatus.NotDownloaded || s is ModelStatus.Error)
              isCancelVisible.set(s is ModelStatus.Downloading)
              isDeleteVisible.set(s is ModelStatus.Ready)
            }

            panel {
              row {
                // Download stays disabled until the storage path in the field matches the saved
                // one.
                link("Download") {
                      gemmaModelService().enqueueDownload(gemmaModel)
                    }
                    .visibleIf(isDownloadVisible)
                    .commentRight(HumanReadableUtil.getHumanizedSize(gemmaModel.approximateModelSize))
                    .enabledIf(isStorageLocationSavedProperty)
                link("Cancel") {
                      gemmaModelService().cancelDownload(gemmaModel)
                    }
                    .commentRight(HumanReadableUtil.getHumanizedSize(gemmaModel.approximateModelSize))
                    .visibleIf(isCancelVisible)
                // Deletion happens only after the user confirms in a dialog that names the model
                // and its approximate size.
                link("Delete") {
                      HumanReadableUtil.getHumanizedSize(gemmaModel.approximateModelSize)
                          .also { sizeString ->
                            if (
                                MessageDialogBuilder.yesNo(
                                        "Delete Model",
                                        "Are you sure you want to delete the downloaded model files for ${gemmaModel.displayName} ($sizeString)?",
                                    )
                                    .guessWindowAndAsk()
                            ) {
                              gemmaModelService().deleteModelFiles(gemmaModel)
                            }
                          }
                    }
                    .commentRight(HumanReadableUtil.getHumanizedSize(gemmaModel.approximateModelSize))
                    .visibleIf(isDeleteVisible)
              }
            }
            label("")
                .bindText(stateLabelText)
                .applyToComponent {
                  // Seed the icon with the current status, then follow later changes.
                  icon = status.get().toIcon()
                  status.afterChange { icon = it.toIcon() }
                }
          }
              .layout(RowLayout.PARENT_GRID)
        }
      }
      tabbedPane.addTab("Available Models", modelsPanel)

      val configPanel = com.intellij.ui.dsl.builder.panel {
        row {
          checkBox("Parallel request processing")
              .bindSelected(parallelRequestProcessingProperty)
              .comment(
                  "Toggles the queue manager to either serialize requests or process them in parallel.",
                  MAX_LINE_LENGTH_WORD_WRAP,
              )
        }
            .bottomGap(BottomGap.SMALL)

        row("Idle Time-To-Live:") {
          // 0 is stored for "Never". The other entries are minutes of inactivity before unloading.
          comboBox(listOf(0, 5, 10, 15, 30), SimpleListCellRenderer.create("") { value: Int? ->
                    if (value == 0) "Never" else "$value minutes of no requests"
                  })
              .bindItem(timeoutProperty)
              .comment(
                  "After this time, models will be automatically unloaded <br> from memory to save system resources.",
                  MAX_LINE_LENGTH_WORD_WRAP,
              )
        }
            .bottomGap(BottomGap.SMALL)

        row("Model Storage Folder:") {
          val descriptor =
              FileChooserDescriptorFactory.createSingleFolderDescriptor()
                  .withTitle("Select Model Storage Location")
                  .withDescription(
                      "Choose a directory to store downloaded Gemma models"
                  )
          // Edits here update storageLocationProperty, which clears the saved flag until the path
          // matches the saved setting again.
          textFieldWithBrowseButton(descriptor)
              .applyToComponent { textField.columns = 30 }
              .align(Align.FILL)
              .bindText(storageLocationProperty)
              .comment("Save location for downloaded models.")
        }

        // Shown only while the path in the field differs from the saved one, which is also when
        // Download is disabled.
        row("") {
          comment(
              "Click 'Apply' to save this path before initiating downloads.",
              MAX_LINE_LENGTH_WORD_WRAP,
          )
        }
            .visibleIf(isStorageLocationSavedProperty.not())
      }
      tabbedPane.addTab("Host Configuration", configPanel)
      row { cell(tabbedPane).align(Align.FILL) }.resizableRow()
    }
        .visibleIf(isVisible)
  }
}
