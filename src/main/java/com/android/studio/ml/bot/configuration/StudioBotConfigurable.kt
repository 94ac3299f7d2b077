/*
 * Builds the application-level settings page, assembling a panel from contributor components plus
 * a user account section, and keeps it in step with sign-in and onboarding. Authentication and
 * onboarding flows are collected in a coroutine scope tied to the panel's disposable and mirrored
 * into observable boolean properties. When login or authorization changes, listeners refresh the
 * account panel and call update on every contribution. The order inside createPanel matters: the
 * observers start first, and the contribution list is assigned before the account section
 * registers listeners that read it.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ConfigurableContributor.ConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.Invoker.STUDIO_BOT_SETTINGS
import com.android.studio.ml.ConfigurableContributor.MainConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.SectionConfigurableContributorComponent
import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.completion.SmlInlineCompletionConfiguration
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.PropertyOperationUtil
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.TitledSeparator
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart


/**
 * Main configurable for Studio Bot plugin. It has multiple groups of configurable.
 * Every group can be contributed using [ConfigurableContributor]
 */
class StudioBotConfigurable(val project: Project) :
  BoundSearchableConfigurable(displayName, "Gemini", CONFIGURABLE_ID),
  Configurable.VariableProjectAppLevel,
  Disposable {
  private val logger = Logger.getInstance(StudioBotConfigurable::class.java)
  private val authenticator: Authenticator = Authenticator.current()
  /**
   * Read once, when the configurable is constructed; the properties below start from this snapshot
   * and the flow observers keep them current afterwards.
   */
  private val onboardingState: OnboardingState =
    project.service<ActiveOnboardingProvider>().onboardingState.value
  /**
   * Created on first access, which happens when createPanel calls observeAuthState; disposable
   * must already be non-null by then or the !! throws, and the coroutines launched here end with
   * that disposable.
   */
  private val scope: CoroutineScope by lazy { createCoroutineScope(disposable = disposable!!) }
  // Observables that propagate authentication changes to the UI components.
  private val isLoggedIn = AtomicBooleanProperty(authenticator.isLoggedIn)
  /**
   * Combined with onboardingCompleted in codeCompletionGroup to decide whether the completion
   * checkbox can be used.
   */
  private val isAuthorized = AtomicBooleanProperty(authenticator.isAuthorized)
  /**
   * True only when the state at construction is ONBOARDED; it is updated from then on by
   * observeOnboardingCompleted.
   */
  private val onboardingCompleted = AtomicBooleanProperty(
    onboardingState?.currentState?.value == OnboardingState.State.ONBOARDED
  )

  private val appSettings = service<StudioBotAppSettings>()

  /**
   * Read once per configurable instance and nothing here changes it afterwards, yet it still gates
   * the completion checkbox through enabledIf.
   */
  private val isContextSharingEnabled = AtomicBooleanProperty(appSettings.isContextSharingEnabled(project))

  /**
   * Assigned inside createPanel before userAccountGroup runs; the listeners in userAccountGroup
   * iterate it, so reading it before createPanel throws UninitializedPropertyAccessException.
   */
  private lateinit var allConfigurableContributions: List<ConfigurableContributorComponent>

  /**
   * Returning false keeps this page at the application level rather than per project.
   */
  override fun isProjectLevel(): Boolean {
    return false
  }

  override fun dispose() {
  }

  override fun createPanel(): DialogPanel {
    return panel {
      // BE CAREFUL, THE ORDERING OF THINGS INSERTION MATTERS.
      observeAuthState()
      observeOnboardingCompleted()
      val nonNullContributors = mutableListOf<ConfigurableContributorComponent>()
      // With next prediction turned off, the completion group and the next-edit-prediction
      // components go first in the list, ahead of the model contributors.
      if (!StudioBotFlags.getInstance().isNextPredictionEnabled) {
        // Without next prediction, the code completion settings and the
        // next-edit-prediction components are shown here.
        if (SmlInlineCompletionConfiguration.shouldShowCompletion()) {
          nonNullContributors.add(codeCompletionGroup())
        }
        nonNullContributors.addAll(ConfigurableContributor.getNextEditPredictionComponents(project, null))
      }
      // if we have an active model provider, get it's additional configurable contributors
      // otherwise fallback to default
      val activeModelProvider = ActiveModelProvider.getInstance().currentOrNull()
      // Contributors come from the active model provider if there is one, otherwise from the
      // global default list.
      val configurableModelContributors = activeModelProvider?.configurableContributors() ?: ConfigurableContributor.getContributors()
      configurableModelContributors.forEach { contributor ->
        nonNullContributors.addAll(contributor.getContributionComponents(project))
      }

      // Must happen before userAccountGroup so that its change listeners have a list to update.
      allConfigurableContributions = nonNullContributors

      userAccountGroup()
      val mainAreaContributors = allConfigurableContributions
        .filterIsInstance<MainConfigurableContributorComponent>()
        .filter { it.isVisible(STUDIO_BOT_SETTINGS) }
      // groupBy keeps the order in which each key first appears; for example, ids [null, "A",
      // null] yield the null bucket with both ungrouped contributors, then "A". A null or empty id
      // places its contributors directly on the panel, while any other id becomes the title of a
      // group.
      mainAreaContributors
        .groupBy { it.groupId }
        .forEach { (groupId: String?, contributors: List<MainConfigurableContributorComponent>) ->
          if(groupId.isNullOrEmpty()) {
            contributors.forEach { contributor ->
              contributor.setupUi(this@panel)
            }
          } else {
            // open the group
            group(groupId) {
              // go over every item and setup UI
              contributors.forEach { contributor ->
                contributor.setupUi(this@group)
              }
            }
          }
        }
      // insert row for space, but only if there are main area contributions
      if (mainAreaContributors.isNotEmpty()) {
        // The empty row only adds spacing between the main area and the sections that follow.
        row {}.bottomGap(BottomGap.MEDIUM)
      }
      // insert sections (not groups) at the end.
      allConfigurableContributions
        .filterIsInstance<SectionConfigurableContributorComponent>()
        .filter { it.isVisible(STUDIO_BOT_SETTINGS) }
        .forEach { contributor ->
         if(contributor.isCollapsible) {
           // A collapsible section gets its own collapsible group, titled by the contributor.
           collapsibleGroup(contributor.title) {
             contributor.setupUi(this)
           }
         } else {
           val rightText = contributor.getTitleRightText()
           // The separator and the right text share one row; the resizable separator fills the
           // width so the label sits at the far right.
           if (rightText != null) { // Using titled separator which allows aligning right text.
             row {
               cell(TitledSeparator(contributor.title)).align(AlignX.FILL).resizableColumn()
              label(rightText)
                .applyToComponent{
                  foreground = UIUtil.getContextHelpForeground()
                }
                .align(AlignX.RIGHT)
            }
            // The contributor builds into the same outer panel, so its rows follow the separator
            // row without being nested in a group.
            contributor.setupUi(this)
          } else {
            // not collapsible, no right text, just a titled group
            group(contributor.title) {
              contributor.setupUi(this)
            }
          }
        }
      }
    }
  }

  /**
   * Maps every emitted auth state onto the two properties: whether profile info exists becomes
   * isLoggedIn, and authorization becomes isAuthorized.
   */
  private fun observeAuthState() {
    authenticator.authenticationState
      .onStart { logger.debug("Listening to auth state...") }
      .onEach { newState ->
        logger.debug("Auth state changed: $newState")
        isLoggedIn.set(AuthState.hasProfileInfo(newState))
        isAuthorized.set(AuthState.isAuthorized(newState))
      }
      .flowOn(Dispatchers.Main)
      .launchIn(scope)
  }

  /**
   * Sets onboardingCompleted to true only while the collected state is ONBOARDED, which
   * re-evaluates the enablement of the completion checkbox.
   */
  private fun observeOnboardingCompleted() {
    onboardingState.currentState
      .onEach { state ->
        logger.debug("OnboardingState changed: $state")
        onboardingCompleted.set(state == OnboardingState.State.ONBOARDED)
      }
      .flowOn(Dispatchers.Main)
      .launchIn(scope)
  }

  private fun Panel.userAccountGroup() {
    // Shares the configurable's disposable and scope, so it has the same lifetime as the page.
    val userAccountPanel = UserAccountPanel(disposable = disposable!!, scope = scope)
    // populate without delay
    userAccountPanel.updateState(authenticator.authenticationState.value)

    // Both listeners do the same work, refreshing the account panel from the current auth state
    // and calling update on all contributions, so a change to either flag reaches every component.
    this@StudioBotConfigurable.isLoggedIn.afterChange(disposable) {
      userAccountPanel.updateState(authenticator.authenticationState.value)
      allConfigurableContributions.forEach { it.update() }
    }
    this@StudioBotConfigurable.isAuthorized.afterChange(disposable) {
      userAccountPanel.updateState(authenticator.authenticationState.value)
      allConfigurableContributions.forEach { it.update() }
    }
    row {
      cell(userAccountPanel)
    }.bottomGap(BottomGap.MEDIUM)
  }

  private fun codeCompletionGroup(): MainConfigurableContributorComponent {
    // Read once from the default model provider and never observed, so it stays fixed for the life
    // of this panel.
    val isLoginRequired = AtomicBooleanProperty(ModelProvider.defaultModelProvider().isLoginRequired)
    // Settings are available when onboarded AND (login not required OR authorized); for example,
    // onboarded=true, loginRequired=true, authorized=false gives or(false, false)=false, so the
    // checkbox is disabled.
    val areSettingsAvailable = PropertyOperationUtil.and(
      onboardingCompleted,
      // if provider requires login then it has to be authorized as well.
      PropertyOperationUtil.or(PropertyOperationUtil.not(isLoginRequired), isAuthorized)
    )
    return object : MainConfigurableContributorComponent {
      override val groupId: String = SmlBundle.message("sml.studiobot.settings.codeCompletion.group")

      override fun setupUi(builder: Panel) {
        builder.row {
          checkBox(SmlBundle.message("sml.studiobot.settings.codeCompletion.title"))
            .comment(SmlBundle.message("sml.studiobot.settings.codeCompletion.comment"))
            .bindSelected(
              getter = { appSettings.isCodeCompletionEnabled.value },
              setter = { appSettings.setIsCodeCompletionEnabled(it) },
            ).enabledIf(
              PropertyOperationUtil.and(
                this@StudioBotConfigurable.isContextSharingEnabled,
                areSettingsAvailable
              )
          )
        }.bottomGap(BottomGap.MEDIUM)
      }
      // Nothing here needs to react to being shown or hidden.
      override fun showUi() { /* no-op */ }
      override fun hideUi() { /* no-op */ }
    }
  }

  companion object {
    const val CONFIGURABLE_ID = "com.android.studio.ml.bot.mainConfigurable"

    /**
     * A getter, so the branding text is looked up again on every access rather than cached.
     */
    val displayName: String
      get() {
        val brandingProvider = DefaultBrandingProviderFactory.forFirstParty()
        return brandingProvider.settingsMenuText
      }
  }
}
