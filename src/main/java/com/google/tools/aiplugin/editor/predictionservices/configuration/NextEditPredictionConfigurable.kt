/*
 * Builds a settings section where the user turns edit predictions on, chooses between inline
 * completion and next edit prediction, and picks a model and a trigger delay; a debug flag adds
 * tuning rows. The contributor returns one section component. Its setupUi copies the models that
 * ModelManagerV1 offers for next edit prediction into one shared combo box model and, when a
 * coroutine scope is given, keeps that model and two availability properties in step with the
 * model flow. SmlInlineCompletionConfiguration decides between a checkbox with two radio buttons
 * and a single checkbox; both layouts then add the same model and delay rows, enabled through
 * observable properties. Settings are read in binding getters and written only in setters or apply
 * handlers, so nothing changes until the page is applied.
 */
package com.google.tools.aiplugin.editor.predictionservices.configuration

import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.getId
import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.studio.ml.completion.SmlInlineCompletionConfiguration
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelInfo
import com.google.tools.aiplugin.editor.predictionservices.PredictionServicesBundle
import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings.PredictionType
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.RowsRange
import com.intellij.ui.dsl.builder.bindIntValue
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.toNullableProperty
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.event.ItemEvent
import javax.swing.DefaultComboBoxModel
import javax.swing.JList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Prediction services section in Studio Bot settings.
 */
class NextEditPredictionConfigurable : ConfigurableContributor {
  /**
   * Passes no scope, so the model list is filled once from the current snapshot and is never
   * refreshed while the page is open.
   */
  override fun getContributionComponents(
    project: Project,
  ): List<ConfigurableContributor.ConfigurableContributorComponent> {
    return listOf(SectionComponent(null))
  }

  /**
   * With a non-null scope the section follows later changes to the available models; a null scope
   * behaves like the overload above.
   */
  override fun getContributionComponents(
    project: Project, coroutineScope: CoroutineScope?,
  ): List<ConfigurableContributor.ConfigurableContributorComponent> {
    return listOf(SectionComponent(coroutineScope))
  }

  /** Settings section for enabling predictions and configuring next edit prediction. */
  private class SectionComponent(
    private val coroutineScope: CoroutineScope?,
  ) : ConfigurableContributor.SectionConfigurableContributorComponent {
    override val title: String = PredictionServicesBundle.message("prediction.services.settings.title")

    override val isCollapsible: Boolean = false

    /**
     * Both conditions must hold: the next-prediction flag is on and the section is shown from the
     * Studio Bot settings page; any other invoker hides it.
     */
    override fun isVisible(invoker: ConfigurableContributor.Invoker): Boolean {
      return StudioBotFlags.getInstance().isNextPredictionEnabled &&
             invoker == ConfigurableContributor.Invoker.STUDIO_BOT_SETTINGS
    }

    override fun setupUi(builder: Panel) {
      val sharedMgr = ModelManagerV1.getInstance()

      var modelFlow = sharedMgr.getAvailableModels(Feature.NextEditPrediction)
      // The two flags are always opposites but are kept as separate properties because visibleIf
      // and enabledIf each take a property; both start from the flow's current value.
      val modelsAvailable = AtomicBooleanProperty(modelFlow.value.isNotEmpty())
      val noModelsAvailable = AtomicBooleanProperty(modelFlow.value.isEmpty())

      // Sorted by display name, the same order the refresh below uses, so the list looks the same
      // before and after an update.
      val comboBoxModel = DefaultComboBoxModel(
        modelFlow.value.sortedBy { it.displayName }.toTypedArray()
      )
      coroutineScope?.let {
        modelFlow
          .onEach { models ->
            modelsAvailable.set(models.isNotEmpty())
            noModelsAvailable.set(models.isEmpty())
            // The selection is found again by model id after the list is rebuilt, because the new
            // list may hold different ModelInfo objects; if the old model is gone, findModelById
            // returns null and the selection is cleared.
            val previous = comboBoxModel.selectedItem as? ModelInfo
            comboBoxModel.removeAllElements()
            comboBoxModel.addAll(models.sortedBy { it.displayName })
            if (previous != null) {
              comboBoxModel.selectedItem = findModelById(comboBoxModel, previous.modelId)
            }
          }
          .launchIn(coroutineScope)
      }

      // Chooses the layout: predictions toggle plus an inline-completion or next-edit radio pair,
      // or a single next-edit checkbox.
      if (SmlInlineCompletionConfiguration.shouldShowCompletion()) {
        // lateinit because the cell is assigned inside the row lambda but read later, by the radio
        // group's enabledIf.
        lateinit var overallCheckBox: Cell<JBCheckBox>
        builder.row {
          // The master switch is bound straight to arePredictionsEnabled; the radio group below is
          // enabled only while it is checked.
          overallCheckBox = checkBox(
            PredictionServicesBundle.message("prediction.services.settings.consolidated.enable.predictions")
          )
            .comment(
              PredictionServicesBundle.message(
                "prediction.services.settings.consolidated.enable.predictions.comment"
              )
            )
            .bindSelected(NextEditPredictionSettings.getInstance()::arePredictionsEnabled)
        }

        var nepRadio : Cell<*>? = null
        builder.indent {
          // buttonsGroup makes the two radio buttons mutually exclusive.
          buttonsGroup {
            row {
              radioButton(
                PredictionServicesBundle.message(
                  "prediction.services.settings.consolidated.enable.inline.completion"
                )
              )
                .comment(
                  PredictionServicesBundle.message(
                    "prediction.services.settings.consolidated.enable.inline.completion.comment"
                  )
                )
                .bindSelected(
                  getter = {
                    NextEditPredictionSettings.getInstance().predictionType ==
                    PredictionType.InlineCompletion
                  },
                  setter = { selected ->
                    if (selected) {
                      // Writes only when selected; deselecting writes nothing, because the
                      // next-edit radio's onApply records the other choice.
                      NextEditPredictionSettings.getInstance().predictionType = PredictionType.InlineCompletion
                    }
                  }
                )
            }
            // Error row inside the group, shown only while no model is available; the message
            // depends on the Google One flag.
            row {
              icon(AllIcons.General.Error)
              val messageKey =
                if (StudioBotFlags.getInstance().isNextEditPredictionEnabledForGoogleOne)
                  "prediction.services.settings.consolidated.model.add.provider.warning.with.google.one"
                else "prediction.services.settings.consolidated.model.add.provider.warning"
              text(
                PredictionServicesBundle.message(messageKey),
              ) {
                // Looks up the settings dialog from the focused component's data context and moves
                // to the model providers page; if either the dialog or the page is not found,
                // nothing happens.
                DataManager.getInstance().dataContextFromFocusAsync.then { dataContext ->
                  val settings = Settings.KEY.getData(dataContext)
                  val configurablePage =
                    settings?.find("templates.modelproviders.configurable")
                  if (configurablePage != null)
                    settings?.select(configurablePage)
                  else null
                }
              }
            }.visibleIf(noModelsAvailable)

            // A local property graph so that nepSectionEnabled is recomputed whenever either of
            // its inputs changes.
            val radioSelectionGraph = PropertyGraph()
            val nepRadioSelected = radioSelectionGraph.property(
              NextEditPredictionSettings
                .getInstance().predictionType ==
              PredictionType.NextEditPrediction
            )

            // The section is enabled only while the radio is selected and a model is available,
            // so it is recomputed when either of them changes
            fun nepSectionEnabledCheck() = nepRadioSelected.get() && modelsAvailable.get()
            // Example: radio selected and no models gives false; when the flow later delivers
            // models, modelsAvailable becomes true and the dependency recomputes it to true.
            val nepSectionEnabled = radioSelectionGraph.property(nepSectionEnabledCheck())
            radioSelectionGraph.dependsOn(
              nepSectionEnabled,
              nepRadioSelected,
              update = ::nepSectionEnabledCheck
            )
            radioSelectionGraph.dependsOn(
              nepSectionEnabled,
              modelsAvailable,
              update = ::nepSectionEnabledCheck
            )

            // The NEP radio is bound to this property, not to the setting, so the radio's apply
            // handler records the choice. Turning the radio off writes nothing, because the inline
            // completion radio's setter records that choice.

            row {
              // Disabled while no model is available; if the stored type is already next edit
              // prediction, the radio still shows as selected but cannot be changed.
              radioButton(
                PredictionServicesBundle.message(
                  "prediction.services.settings.consolidated.enable.next.edit.prediction"
                )
              ).enabledIf(modelsAvailable)
                .comment(
                  PredictionServicesBundle.message(
                    "prediction.services.settings.consolidated.enable.next.edit.prediction.comment"
                  )
                ).bindSelected(nepRadioSelected)
                .onApply {
                  // Only the selected state is written; when inline completion is chosen, that
                  // radio's setter stores the type.
                  if (nepRadioSelected.get()) {
                    NextEditPredictionSettings.getInstance()
                      .predictionType = PredictionType.NextEditPrediction
                  }
                }
                .onReset {
                  // Needed because the radio is bound to the local property and not to the
                  // setting; without it, Reset would leave the radio showing the unapplied choice.
                  nepRadioSelected.set(
                    NextEditPredictionSettings.getInstance().predictionType ==
                    PredictionType.NextEditPrediction
                  )
                }
            }

            // Two gates stack: the model rows need the next-edit radio plus an available model,
            // and the whole group needs the master checkbox.
            nepSectionForConsolidatedUi(this, comboBoxModel).enabledIf(nepSectionEnabled)
          }.enabledIf(overallCheckBox.selected)
        }

      } else {
        // Standalone layout: one checkbox controls both the global switch and the prediction type.
        lateinit var nepCheckBox: Cell<JBCheckBox>
        builder.row {
          nepCheckBox = checkBox(
            PredictionServicesBundle.message(
              "prediction.services.settings.consolidated.enable.next.edit.prediction.standalone"
            )
          ).comment(
            PredictionServicesBundle.message(
              "prediction.services.settings.consolidated.enable.next.edit.prediction.standalone.comment"
            )
          ).bindSelected(
            getter = {
              NextEditPredictionSettings.getInstance().isNextEditPredictionEnabled()
            },
            setter = {
              with(NextEditPredictionSettings.getInstance()) {
                // Both checking and unchecking store NextEditPrediction as the type; only
                // arePredictionsEnabled follows the box.
                arePredictionsEnabled = it
                predictionType = PredictionType.NextEditPrediction
              }
            }
          )
        }

        // Here the model rows follow the checkbox alone and do not depend on model availability.
        nepSectionForConsolidatedUi(builder, comboBoxModel).enabledIf(nepCheckBox.selected)
      }
    }

    /**
     * Builds the indented rows shared by both layouts and returns them as a RowsRange so the
     * caller can attach its own enabledIf.
     */
    private fun nepSectionForConsolidatedUi(
      builder: Panel,
      comboBoxModel: DefaultComboBoxModel<ModelInfo>
    ): RowsRange =
      builder.indent {
        row(
          PredictionServicesBundle.message(
            "prediction.services.settings.consolidated.model.title"
          )
        ) {
          val sharedMgr = ModelManagerV1.getInstance()
          // The getter maps the feature's current model to an entry of the shared combo model by
          // config id; no model, no id or no match gives a null selection. The setter overrides
          // the model for a non-null choice and removes the override for null.
          val comboBox =
            comboBox(comboBoxModel, MODEL_RENDERER)
              .bindItem(
                MutableProperty(
                  getter = {
                    val model = sharedMgr.getModel(Feature.NextEditPrediction).value
                    val id = model?.config()?.getId()
                    return@MutableProperty if (id != null) {
                      findModelById(comboBoxModel, id)
                    } else {
                      null
                    }
                  },
                  setter = { modelInfo: ModelInfo? ->
                    if (modelInfo != null) {
                      sharedMgr.overrideModel(Feature.NextEditPrediction, modelInfo.modelId)
                    } else {
                      sharedMgr.unsetOverride(Feature.NextEditPrediction)
                    }
                  }))
              .applyToComponent {
                // When a SectionHeader gets selected, the selection moves to the next row, or to
                // the previous one if the header is last; a header that is the only item stays
                // selected.
                addItemListener { e ->
                  // Headers are not selectable: move the selection to a neighboring row instead.
                  if (e.stateChange == ItemEvent.SELECTED && e.item is SectionHeader){
                    val idx = selectedIndex
                    if (idx < itemCount - 1) {
                      selectedIndex = idx + 1
                    }
                    else if (idx > 0) {
                      selectedIndex = idx - 1
                    }
                  }
                }
              }
              .comment(
                PredictionServicesBundle.message(
                  "prediction.services.settings.consolidated.model.flash.warning"
                )
              )
        }

        row(
          PredictionServicesBundle.message(
            "prediction.services.settings.consolidated.delay.title"
          )
        ) {
          val currentVal = NextEditPredictionSettings.getInstance().autoPredictDelayMs
          // The range 500..2000 in steps of 250 gives 500, 750, 1000, 1250, 1500, 1750 and 2000;
          // the stored value is added, duplicates removed and the list sorted, so a stored 600
          // appears between 500 and 750 and can be shown as selected.
          val delays =
            ((500L..2_000L)
              .step(250L) + currentVal)
              .distinct()
              .sorted()

          // Each entry is rendered with an " ms" suffix; a null selection is ignored by the
          // setter, so the stored delay is kept.
          comboBox(delays, listCellRenderer { value?.let { text("$it ms") } })
            .bindItem(
              getter = { NextEditPredictionSettings.getInstance().autoPredictDelayMs },
              setter = { it?.let { delay -> NextEditPredictionSettings.getInstance().autoPredictDelayMs = delay } },
            )
            .comment(
              PredictionServicesBundle.message(
                "prediction.services.settings.consolidated.delay.comment"
              )
            )
        }

        row {
          link(
            PredictionServicesBundle.message(
              "prediction.services.settings.configure.colors"
            )
          ) { event ->
            val dataManager = DataManager.getInstance()
            val source = event.source as Component
            // Opens the color settings from the clicked component's data context, using the given
            // page title.
            ColorAndFontOptions.selectOrEditColor(
              dataManager.getDataContext(source),
              null,
              PredictionServicesBundle.message("prediction.services.colors.page.title")
            )
          }
        }

        // The rows below are added only when the debug settings flag is on, and all write to the
        // same settings instance.
        if (StudioBotFlags.getInstance().isNextPredictionDebugSettingsEnabled) {
          val settings =
            NextEditPredictionSettings.getInstance()

          row(
            PredictionServicesBundle.message(
              "prediction.services.settings.policy.title"
            )
          ) {
            // Lists every aggregation policy entry; the nullable-property wrapper lets bindItem
            // use the non-null setting.
            comboBox(
              ControlCreator.AggregationPolicy.entries.toList(),
              ControlCreator.AggregationPolicy.LIST_CELL_RENDERER,
            )
              .bindItem(settings::aggregationPolicyProperty.toNullableProperty())
              .comment(PredictionServicesBundle.message("prediction.services.settings.policy.comment"))

          }

          row(
            PredictionServicesBundle.message(
              "prediction.services.settings.max.documents.title"
            )
          ) {
            // The setting is a Long; the spinner works on Int, so values are converted each way
            // within the 1 to 20 range.
            spinner(1..20, 1)
              .bindIntValue({ settings.maxNumberOfDocuments.toInt() }, { settings.maxNumberOfDocuments = it.toLong() })
          }

          row(
            PredictionServicesBundle.message(
              "prediction.services.settings.max.changes.title"
            )
          ) {
            // Same Long and Int conversion as above, limited to 1 to 100 changes per document.
            spinner(1..100, 1)
              .bindIntValue({ settings.maxChangesPerDocument.toInt() }, { settings.maxChangesPerDocument = it.toLong() })
          }

          row {
            checkBox(
              PredictionServicesBundle.message(
                "prediction.services.settings.ignore.outdated.title"
              )
            ).bindSelected(settings::ignoreOutdated)
          }

          row(
            PredictionServicesBundle.message(
              "prediction.services.settings.show.within.lines"
            )
          ) {
            // Bound through the property's own getter and setter, limited to 1 to 40 lines.
            spinner(1..40, 1)
              .bindIntValue(settings::showWithinLineCount::get, settings::showWithinLineCount::set)
              .comment(
                PredictionServicesBundle.message(
                  "prediction.services.settings.show.within.lines.comment"
                )
              )
          }
        }
      }

    /**
     * Linear scan comparing model ids; returns the first match, or null when the list is empty or
     * has no such id. Used both to restore the selection after a refresh and by the combo box
     * getter.
     */
    private fun findModelById(
      comboBoxModel: DefaultComboBoxModel<ModelInfo>,
      otherModelId: ModelId,
    ): ModelInfo? {
      for (i in 0..<comboBoxModel.size) {
        val modelInfo = comboBoxModel.getElementAt(i)
        if (modelInfo.modelId == otherModelId) {
          return modelInfo
        }
      }
      return null
    }

    /**
     * These hooks are empty because all state lives in the bindings and the flow collector set up
     * in setupUi.
     */
    override fun showUi() {}

    override fun hideUi() {}

    override fun update() {}

    /**
     * Keeps the default right-hand title text.
     */
    override fun getTitleRightText(): String? = super.getTitleRightText()

    companion object {
      // A data class, so two headers with the same title compare equal.
      private data class SectionHeader(val title: String)

      private val MODEL_RENDERER: SimpleListCellRenderer<Any?> =
        object : SimpleListCellRenderer<Any?>() {
          /**
           * Headers are drawn as a titled separator with a small empty border; all other values
           * take the default path, which calls customize.
           */
          override fun getListCellRendererComponent(
            list: JList<*>?,
            value: Any?,
            index: Int,
            selected: Boolean,
            hasFocus: Boolean,
          ): Component {
            return when (value) {
              is SectionHeader ->
                // customize gets ignored
                TitledSeparator(value.title).apply { border = JBUI.Borders.empty(2) }
              else -> super.getListCellRendererComponent(list, value, index, selected, hasFocus)
            }
          }

          override fun customize(
            list: JList<*>,
            value: Any?,
            index: Int,
            selected: Boolean,
            hasFocus: Boolean,
          ) {
            if (value is ModelInfo) {
              // Shown as provider class, colon, display name; values that are not ModelInfo get no
              // text set here.
              text = "${value.modelId.providerClass}: ${value.displayName}"
            }
          }
        }
    }
  }
}
