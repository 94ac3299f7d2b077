/*
 * Holds the application-wide next-edit-prediction settings, persisted to nextEditPrediction.xml
 * through the State bean. Plain numeric and policy settings write through to State via notify, and
 * predictionsEnabled and predictionType resolve unset values at read time. Every setter publishes
 * on TOPIC, but only when the stored value changes, and always later through invokeLater. The init
 * block watches the available next-edit models and publishes when availability flips, so listeners
 * re-read predictionType. isInlineCompletionEnabledFlow mirrors isInlineCompletionEnabled(): it is
 * seeded at construction and at loadState, then refreshed by the service's own TOPIC subscription.
 */
package com.google.tools.aiplugin.editor.predictionservices.configuration

import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.studio.ml.completion.SmlInlineCompletionConfiguration
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.util.application
import com.intellij.util.messages.Topic
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "NextEditPredictionSettings", storages = [Storage(value = "nextEditPrediction.xml")])
class NextEditPredictionSettings(coroutineScope: CoroutineScope) :
  SimplePersistentStateComponent<NextEditPredictionSettings.State>(State()), Disposable.Default {
  fun interface Listener {
    fun settingsChanged(settings: NextEditPredictionSettings)
  }

  enum class PredictionType {
    InlineCompletion,
    NextEditPrediction
  }

  class State : BaseState() {
    /**
     * The predicate treats null as the default, so an unset value stays null and the getters below
     * choose a fallback.
     */
    var arePredictionsEnabled: Boolean? by property(null) { it == null }
    var predictionType: PredictionType? by property(null) { it == null }
    var autoPredictDelayMs by property(500L)
    var maxNumberOfDocuments by property(3L)
    var maxChangesPerDocument by property(5L)
    var ignoreOutdated by property(true)
    var aggregationPolicy by enum(ControlCreator.AggregationPolicy.NO_AGGREGATION)
    var showWithinLineCount by property(10)
    @Deprecated("Use arePredictionsEnabled and predictionType")
    var isEnabled: Boolean? by property(null) { it == null }
  }

  val isInlineCompletionEnabledFlow = MutableStateFlow(false)

  var autoPredictDelayMs by notify(State::autoPredictDelayMs)

  var maxNumberOfDocuments by notify(State::maxNumberOfDocuments)

  var maxChangesPerDocument by notify(State::maxChangesPerDocument)

  var ignoreOutdated by notify(State::ignoreOutdated)

  var aggregationPolicy by notify(State::aggregationPolicy)

  /** [aggregationPolicy], under the name the settings page binds. */
  var aggregationPolicyProperty by notify(State::aggregationPolicy)

  var showWithinLineCount by notify(State::showWithinLineCount)

  fun isInlineCompletionEnabled() : Boolean {
    // With nothing stored and completion shown, predictionsEnabled reads as true, so this is true
    // exactly when predictionType resolves to InlineCompletion, for example when no next-edit
    // models exist.
    return arePredictionsEnabled && predictionType == PredictionType.InlineCompletion
  }

  fun isNextEditPredictionEnabled() : Boolean {
    return arePredictionsEnabled && predictionType == PredictionType.NextEditPrediction
  }

  init {
    // Starts as false, so an initial empty model list publishes nothing, while the first non-empty
    // list publishes one change.
    var lastAreModelsAvailable = false
    ModelManagerV1.getInstance().getAvailableModels(Feature.NextEditPrediction)
      .onEach { models ->
        val newArePredictionsEnabled = models.isNotEmpty()

        if (newArePredictionsEnabled != lastAreModelsAvailable) {
          lastAreModelsAvailable = newArePredictionsEnabled
          // Publishing is deferred, so listeners run after this collector returns, not inside it.
          application.invokeLater { application.messageBus.syncPublisher(TOPIC).settingsChanged(this) }
        }
      }
      .launchIn(coroutineScope)

    // Seeded from the state present at construction; later changes arrive through the subscription
    // below or through loadState.
    isInlineCompletionEnabledFlow.value = isInlineCompletionEnabled()

    // The connection is tied to this service's Disposable, so the subscription ends when the
    // service is disposed.
    application.messageBus.connect(this).subscribe(TOPIC, Listener { newSettings ->
      isInlineCompletionEnabledFlow.value = newSettings.isInlineCompletionEnabled()
    })
  }

  var arePredictionsEnabled: Boolean
    get() = state.arePredictionsEnabled ?: true
    set(value) {
      // Compares against the raw nullable value, so setting true while nothing is stored still
      // writes and publishes, even though the getter already read true.
      if (state.arePredictionsEnabled != value) {
        state.arePredictionsEnabled = value
        application.invokeLater { application.messageBus.syncPublisher(TOPIC).settingsChanged(this) }
      }
    }

  var predictionType: PredictionType
    get() {
      // When completion should not be shown, next-edit is reported whatever is saved.
      if (!SmlInlineCompletionConfiguration.shouldShowCompletion()) {
        return PredictionType.NextEditPrediction
      }
      val savedState = state.predictionType
      // A saved InlineCompletion is returned unchanged. A null value infers NextEditPrediction if
      // models exist, else InlineCompletion.
      when (savedState) {
        PredictionType.NextEditPrediction -> {
          // Falls back while no next-edit models are available without touching the stored choice,
          // so the choice returns once models appear.
          return if (ModelManagerV1.getInstance().getAvailableModels(Feature.NextEditPrediction).value.isEmpty()) {
            PredictionType.InlineCompletion
          }
          else PredictionType.NextEditPrediction
        }
        else -> {
          // Infer the default to use
          return savedState ?: if (ModelManagerV1.getInstance().getAvailableModels(Feature.NextEditPrediction).value.isEmpty())
            PredictionType.InlineCompletion
          else PredictionType.NextEditPrediction
        }
      }
    }
    set(value) {
      if (state.predictionType != value) {
        state.predictionType = value
        application.invokeLater { application.messageBus.syncPublisher(TOPIC).settingsChanged(this) }
      }
    }

  override fun loadState(state: State) {
    super.loadState(state)
    // Loading state publishes nothing on TOPIC, so the flow is refreshed here directly.
    isInlineCompletionEnabledFlow.value = isInlineCompletionEnabled()
  }

  // Delegates to a State property and publishes a settings change when the value changes
  private fun <T> notify(prop: KMutableProperty1<State, T>): ReadWriteProperty<NextEditPredictionSettings, T> =
    object : ReadWriteProperty<NextEditPredictionSettings, T> {
      override fun getValue(thisRef: NextEditPredictionSettings, property: KProperty<*>): T = prop.get(thisRef.state)

      override fun setValue(thisRef: NextEditPredictionSettings, property: KProperty<*>, value: T) {
        // Equal values skip both the write and the publish.
        if (prop.get(thisRef.state) != value) {
          prop.set(thisRef.state, value)
          application.invokeLater { application.messageBus.syncPublisher(TOPIC).settingsChanged(thisRef) }
        }
      }
    }

  companion object {
    /**
     * Exposed to Java callers as settings().
     */
    @JvmName("settings") fun getInstance(): NextEditPredictionSettings = instance

    val TOPIC: Topic<Listener> = Topic.create("Next Edit Prediction Settings Changed", Listener::class.java)

    val instance: NextEditPredictionSettings
      get() {
        val serviceClass = NextEditPredictionSettings::class.java
        // A missing service raises an error that names the class loader and the current client.
        return ApplicationManager.getApplication().getService(serviceClass)
          ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
      }
  }
}
