package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.tools.idea.studiobot.Model
import com.google.studiobot.controller.querybox.ReferenceLookupProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Main entry-point for introducing new models.
 */
interface ModelProvider {
  /** Unique ID for this plugin */
  val id: String

  /** Whether this plugin can provide enterprise-tier models. */
  val supportsEnterpriseTier: Boolean get() = false

  /** Human friendly display name for this plugin. Derived from the ID. */
  fun displayName(): String = id.substringAfterLast('.').removeSuffix("Model")

  /** Returns whether this module is currently enabled.  */
  fun isEnabled(): Boolean

  /** Returns whether login is required to access Studio Bot */
  val isLoginRequired: Boolean get() = true

  /** Access to chat model interface for generating responses */
  val model: Model

  /** Access to code completion */
  val completionModel: CompletionModel?

  /** Transform service for this model; not implemented by default. */
  val transformService: TransformService get() = NotImplementedTransformService

  /** Citation handler to support linking and attribution for generated code. */
  val citationHandler: CitationHandler get() = NoOpCitationHandler

  /** Handle errors generated at various points while model is running. */
  val errorHandler: ErrorHandler get() = NullErrorHandler

  /** Produces issues that have been detected by the model automatically. */
  val modelIssueFlow: Flow<ModelIssue> get() = MutableStateFlow(ModelIssue.None)

  /** Returns the pragmatic state to interact with this plugin. */
  fun getState(): State

  /** Onboarding specific to the content of this plugin.  */
  val onboarder: ModelOnboarder

  /** Give the plugin a callback to report completion events. */
  val completionEventListener: SmlCodeCompletionEventListener? get() = null

  /** Give the plugin a callback when code is edited. */
  val codeEditedListener: SmlCodeEditedListener? get() = null

  /** Report client event for this plugin. */
  fun reportClientEvent(event: ChatBotEvent) {}

  /** Returns the onboarding provider for the given project. */
  fun createOnboardingProvider(project: Project): OnboardingProvider = NoOnboardingProvider

  /** Returns config routes to display settings to control this model. */
  fun configurableContributors(): List<ConfigurableContributor> = ConfigurableContributor.getContributors()

  /** Returns actions to show in the status bar. */
  fun getStatusBarActions(project: Project, coroutineScope: CoroutineScope): List<AnAction> =
    emptyList()

  /** Provides service allowing studio to submit privacy opt out requests. */
  fun getPrivacyOptOutSubmitter(): PrivacyOptOutSubmitter? = null

  /** Returns a [MetricsReporter] implementation, if any. */
  fun metricsReporter(): MetricsReporter? = null

  /** Returns the set of reference lookup providers actively used by this model. */
  fun getReferenceLookupProviders(): List<ReferenceLookupProvider> = emptyList()

  /** Provides a reverse lookup from a model ID to its display name. */
  fun getModelDisplayName(modelId: String?): String? = null

  /** The "X Model" slug displayed as a footer on the timeline. */
  fun getModelIdFooter(modelName: String): String? = SmlBundle.message("sml.studiobot.timeline.model.name.hint", modelName)

  /**
   * Sealed, so a when over State stays exhaustive without an else branch. Onboarding and
   * MissingRequirements are plain classes, so two instances with the same messages are not equal;
   * only Ready can be matched by equality.
   */
  sealed interface State {
    /** Model can be started without any issues. */
    object Ready : State

    /** The user needs to go through onboarding, optionally with a status message. */
    class Onboarding(val statusMessage: String? = null) : State

    /** Some issue exists that makes model inoperable, and needs to be shown to the user. */
    class MissingRequirements(val shortDescription: String, val detailedDescription: String) : State
  }

  companion object {
    /**
     * Registration order of this extension point decides which provider the first-match lookups
     * below pick when several are enabled.
     */
    val EP_NAME = ExtensionPointName.create<ModelProvider>("com.android.sml.model")

    /** Returns the currently active [ModelProvider], or the default one if none is active. */
    @Deprecated("Use ActiveModelProvider.getInstance().modelProvider instead, as the model can change with the IDE running.")
    fun activeModelProvider(): ModelProvider {
      // The fallback calls defaultModelProvider(), so this can throw when nothing is active and no
      // provider is enabled.
      return ActiveModelProvider.getInstance().currentOrNull() ?: defaultModelProvider()
    }

    /** Returns the first enabled [ModelProvider] supporting the enterprise tier. */
    fun enterpriseTierProvider(): ModelProvider? {
      // isEnabled() is checked before supportsEnterpriseTier, so the tier flag is only read on
      // enabled providers.
      return EP_NAME.extensionList.firstOrNull { it.isEnabled() && it.supportsEnterpriseTier }
    }

    /** Returns the first enabled [ModelProvider] from the extension list. */
    fun defaultModelProvider(): ModelProvider {
      // first throws NoSuchElementException when no registered provider is enabled, so this never
      // returns null; callers that cannot guarantee an enabled provider should use a nullable
      // lookup.
      return EP_NAME.extensionList.first { it.isEnabled() }
    }

    /** Gets an enabled model provider by ID. */
    fun getProviderById(id: String?): ModelProvider? {
      // Ids are non-null, so a null id never matches and yields null; a disabled provider with the
      // requested id is also skipped.
      return EP_NAME.extensionList.firstOrNull { it.isEnabled() && it.id == id }
    }
  }
}
