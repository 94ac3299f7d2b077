/*
 * Turns a map of model-provider states into the rows of a model picker popup, then carries out the
 * action for whichever row the user picks. The rows list is built once, when the controller is
 * constructed. Each provider group gets a Header, with a Divider before every group except the
 * first. The base list controller sees only the selectable rows, through selectableItems.
 * onItemChosen first hides the dialog through the Compose-backed flag, then hands the pick, by row
 * type, to the model manager, the authenticator or one of the caller's callbacks.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.getInfo
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.BaseSelectableListController
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ModelPickerPopupController(
  val projectProvider: ProjectProvider?,
  val scope: CoroutineScope,
  val chatModelManager: ChatModelManager,
  val studioBotFlags: StudioBotFlags,
  val geminiApiKeyService: GeminiApiKeyService,
  private val authenticator: Authenticator,
  private val onOnboardClick: ((ModelOnboarder) -> Unit)?,
  private val onManageModelsClick: (String?) -> Unit,
  models: Map<String, ChatModelProviderState>,
  private val currentModel: ModelInfo?,
  private val onlyShowAvailableModels: Boolean,
  val newModelsAvailableProviders: StateFlow<Map<String, Boolean>>,
  val onNewModelsAvailableClick: (String) -> Unit,
) : BaseSelectableListController<ModelPickerDialogSelectableItem>() {
  /**
   * Held as Compose state, so a composable that reads isDialogShowing recomposes whenever the flag
   * changes.
   */
  private val isDialogShowingState = mutableStateOf(false)

  var isDialogShowing
    get() = isDialogShowingState.value
    set(value) {
      isDialogShowingState.value = value
    }

  /**
   * Computed once from the constructor arguments, so a later change to the provider states does
   * not change these rows.
   */
  val rows: List<ModelPickerDialogItem> =
    buildList {
      // Set by the first group added, so that every later group is preceded by a Divider; two
      // providers give Header A, rows, Divider, Header B, rows.
      var firstEntryAdded = false

      models.forEach { (providerClass: String, state: ChatModelProviderState) ->
        if (onlyShowAvailableModels && state !is ChatModelProviderState.Available) return@forEach

        when (state) {
          is ChatModelProviderState.OnboardingRequired -> {
            // A model provider in onboarding is shown.
            // Clicking it starts onboarding, signing in first if needed.
            if (firstEntryAdded) {
              add(Divider)
            } else {
              firstEntryAdded = true
            }

            add(Header(providerClass))
            add(ModelPickerDialogSelectableItem.OnboarderRow(state.label, state.onboarder))
          }
          is ChatModelProviderState.SetUpRequired -> {
            // A model provider that is missing required configuration is shown.
            // Clicking it runs the provider's set-up action for the project.
            projectProvider?.let { projectProvider ->
              // SetUpRequired implies a ProjectProvider is required.
              if (firstEntryAdded) {
                add(Divider)
              } else {
                firstEntryAdded = true
              }
              add(Header(providerClass))
              add(
                ModelPickerDialogSelectableItem.CallbackRow(providerClass, state.label) {
                  state.onClick(projectProvider.project)
                }
              )
            }
          }
          is ChatModelProviderState.SignInRequired -> {
            if (firstEntryAdded) {
              add(Divider)
            } else {
              firstEntryAdded = true
            }
            add(Header(providerClass))
            add(
              ModelPickerDialogSelectableItem.CallbackRow(providerClass, state.label) {
                // The sign-in coroutine is launched on the controller's scope only when the row is
                // clicked, not while the rows are being built.
                scope.launch { signInRequired(scope = this@ModelPickerPopupController) }
              }
            )
          }
          is ChatModelProviderState.Available -> {
            // Show this model provider's models.
            // Clicking one sets it as the chat model.
            state.configs
              .groupBy { it.providerName ?: it.providerClass }
              .forEach { (providerName, configs) ->
                if (firstEntryAdded) {
                  add(Divider)
                } else {
                  firstEntryAdded = true
                }
                add(Header(providerName))

                // The flow's value is read only once, at construction; a missing key or false adds
                // no row.
                if (newModelsAvailableProviders.value[providerName] == true) {
                  add(
                    ModelPickerDialogSelectableItem.NewModelsAvailableRow(
                      providerName = providerName
                    )
                  )
                }

                configs.forEach { config ->
                  val modelInfo = config.getInfo()
                  add(
                    ModelPickerDialogSelectableItem.ModelRow(
                      modelInfo = modelInfo,
                      isSelected = modelInfo == currentModel,
                    )
                  )
                }
              }
          }
          is ChatModelProviderState.Unavailable -> {
            // Model provider is not available; hide it entirely.
          }
        }
      }

      if (!studioBotFlags.areExternalModelsEnabled() || onlyShowAvailableModels) {
        // Provider management rows are only shown when external models are enabled and not only
        // available models are listed.
      } else {
        // When no group was added, ManageModelsKey is the only row and has no divider before it.
        if (firstEntryAdded) {
          add(Divider)
        }
        // Clicking opens model management for the current model's provider.
        add(ModelPickerDialogSelectableItem.ManageModelsKey())
      }
    }

  /**
   * Header and Divider rows are dropped; the list is filtered again on every access.
   */
  override val selectableItems: List<ModelPickerDialogSelectableItem>
    get() = rows.filterIsInstance<ModelPickerDialogSelectableItem>()

  /** Executes the callback associated with the item the user selected. */
  override fun onItemChosen(chosenItem: ModelPickerDialogSelectableItem) {
    // The dialog is hidden before any branch runs, including the branches that only launch a
    // coroutine.
    isDialogShowing = false

    when (chosenItem) {
      is ModelPickerDialogSelectableItem.ManageModelsKey -> {
        // A Custom model id's providerName takes precedence over its providerClass; with no
        // current model, null is passed to the callback.
        val providerClass = (currentModel?.modelId as? ModelId.Custom)?.providerName
                ?: currentModel?.modelId?.providerClass
        onManageModelsClick(providerClass)
      }
      is ModelPickerDialogSelectableItem.ModelRow -> {
        chatModelManager.setChatModel(chosenItem.modelInfo.modelId)
      }
      is ModelPickerDialogSelectableItem.OnboarderRow -> {
        // An unauthorized user is sent to log in instead, and this call never invokes
        // onOnboardClick after the login.
        if (authenticator.isAuthorized()) {
          onOnboardClick?.invoke(chosenItem.onboarder)
        } else scope.launch { authenticator.logIn() }
      }

      is ModelPickerDialogSelectableItem.NewModelsAvailableRow ->
        onNewModelsAvailableClick(chosenItem.providerName)

      is ModelPickerDialogSelectableItem.CallbackRow -> chosenItem.onClick()
    }
  }
}
