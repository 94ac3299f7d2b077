/*
 * Shows the onboarding panel that follows the user tier lookup. TierBasedComposePage collects
 * UserTierService state and the active model provider, turns each tier state into a loading, error
 * or user-input UI state, and draws the matching content in a centered OnboardingBox. The
 * user-input branch picks a prompt from two inputs: whether the current tier wants a user-defined
 * Cloud project, and, when a feature flag allows it, the first ineligible tier's reason code. The
 * error branch shows an inline banner. For license errors its links open help pages; otherwise
 * they retry the tier refresh and run IDE actions built from the error's action keys.
 */
package com.google.tools.intellij.aiplugin.onboarding.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.onboarding.HealthChecker
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.InlineErrorBanner
import org.jetbrains.jewel.ui.component.IndeterminateHorizontalProgressBar
import org.jetbrains.jewel.ui.component.banner.BannerLinkActionScope

@Composable
fun TierBasedComposePage(project: Project, scope: CoroutineScope, modifier: Modifier = Modifier) {
  // remember keeps the same flow object across recompositions, and each new emission recomposes
  // the page through collectAsState.
  val tierState by remember { UserTierService.getInstance().currentState }.collectAsState()
  var modelError by remember { mutableStateOf<ModelError?>(null) }
  // Starts as LOADING and only changes in the when below. Ready and Unknown leave whatever value
  // an earlier composition stored.
  var uiState by remember { mutableStateOf(TierBasedUIState.LOADING) }

  val modelProvider by ActiveModelProvider.getInstance().modelProvider.collectAsState()
  // Uses the default provider's handler when no active provider is set.
  val errorHandler =
    modelProvider?.errorHandler ?: ModelProvider.defaultModelProvider().errorHandler

  val controller = GcpProjectSelectionController(project, true)
  // This is a plain local that is recomputed on every composition, and only the Error branch sets
  // it to true.
  var isLicenseError = false

  // The when writes snapshot state during composition. A changed value triggers one more
  // recomposition, which reads the same tierState and settles on the same values.
  when (val state = tierState) {
    is UserTierService.State.Error -> {
      uiState = TierBasedUIState.ERROR
      isLicenseError = isLicenseEnforcementException(state.error)

      // For license enforcement errors, the model error is rebuilt from the raw exception through
      // the error handler, with the Onboarding source. Any other error uses the modelError the
      // service already attached.
      modelError =
        if (isLicenseError) {
          errorHandler?.convertExceptionToModelError(state.error, ErrorHandler.ErrorSource.Onboarding)
        } else {
          state.modelError
        }
    }
    is UserTierService.State.LoadCodeAssistCall -> {
      uiState = TierBasedUIState.LOADING
    }
    is UserTierService.State.OnboardingCall -> {
      uiState = TierBasedUIState.LOADING
    }
    is UserTierService.State.UserInput -> {
      uiState = TierBasedUIState.USER_INPUT_REQUIRED
    }
    is UserTierService.State.Ready,
    is UserTierService.State.Unknown -> {}
  }

  Box(
    modifier = modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.TopStart) {
      Column(modifier = Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter)) {
        GeminiOnboardingLogo(Modifier.align(Alignment.CenterHorizontally))
        Spacer(modifier = Modifier.height(20.dp))
        OnboardingBox(
          modifier = Modifier.align(Alignment.CenterHorizontally).widthIn(min = 300.dp, max = 500.dp)) {
            Column(
              verticalArrangement = Arrangement.spacedBy(10.dp),
              horizontalAlignment = Alignment.Start) {
                when (uiState) {
                  TierBasedUIState.LOADING -> {
                    TierBasedProgressLoader()
                  }
                  TierBasedUIState.ERROR -> {
                    TierBasedErrorUi(modelError, isLicenseError, errorHandler)
                  }
                  // If a Ready or Unknown state follows a UserInput one, uiState stays
                  // USER_INPUT_REQUIRED. The safe cast then yields null and the box renders
                  // nothing.
                  TierBasedUIState.USER_INPUT_REQUIRED -> {
                    (tierState as? UserTierService.State.UserInput)?.let {
                      UserInputPromptContent(it, controller, scope)
                    }
                  }
                }
              }
          }
      }
    }
}

/**
 * Picks one prompt for a tier that needs user input. A tier that wants a user-defined project gets
 * project selection. Otherwise the outcome depends on the first ineligible tier's reason code, or
 * on the standard-tier fallback.
 */
@Composable
private fun UserInputPromptContent(
  tierState: UserTierService.State.UserInput,
  controller: GcpProjectSelectionController,
  scope: CoroutineScope,
) {
  // When this flag is off, reason codes are ignored entirely.
  val ineligibleTierReason = service<FeatureFlagsService>().freeTierIneligibilityReasonEnabled()
  val selectedProjectName by controller.selectedProjectName.collectAsState()
  // Each callback is remembered against its key, so the lambda keeps its identity until the
  // controller or scope changes. Sign-out and account switching run as coroutines in the caller's
  // scope.
  val onSelectProjectClick: () -> Unit = remember(controller) { { controller.onSelectProject() } }
  val onSignOutClick: () -> Unit = remember(scope) { { scope.launch { signOut() } } }
  val onSwitchAccountClick: () -> Unit = remember(scope) { { scope.launch { switchAccount() } } }
  // Comparing with == true treats a null current tier as not requiring a user-defined project.
  if (tierState.currentUserTier?.userDefinedCloudaicompanionProject == true) {
    SelectProjectPromptContent(
      SmlIjBundle.message("aiplugin.onboarding.gcpProject.introBlurb.markdown"),
      SmlIjBundle.message("aipligin.onboarding.gcpProject.intro.subtext.markdown"),
      selectedProjectName,
      onSelectProjectClick)
    return
  } else {
    // Only the first ineligible tier counts, and takeIf gives null when the flag is off. For
    // example, with the flag off and reason VALIDATION_REQUIRED, control falls to the else branch
    // and shows the standard-tier blurb with sign-out.
    val ineligibleTier =
      tierState.ineligibleTiers.firstOrNull().takeIf { ineligibleTierReason }
    when (ineligibleTier?.reasonCode) {
      "VALIDATION_REQUIRED" -> {
        val actionLinkText = SmlIjBundle.message("aiplugin.onboarding.validationRequired.markdown")
        // Falls back to fixed English text when the tier supplies no link text.
        val actionButtonText = ineligibleTier.validationUrlLinkText ?: "Verify your account"
        // Keyed on the tier object, so a new tier value builds a new browse callback for its
        // validation URL.
        val onValidationClick = remember(ineligibleTier) {
          { BrowserUtil.browse(ineligibleTier.validationUrl) }
        }

        AccountValidationPromptContent(
          actionLinkText,
          actionButtonText,
          onValidationClick,
          onSwitchAccountClick,
          ineligibleTier.validationLearnMoreLinkText,
          ineligibleTier.validationLearnMoreUrl
        )
      }
      "RESTRICTED_NETWORK" -> {
        // A restricted network offers project selection, with the reason inserted into the
        // markdown and no subtext or selected project name.
        val reasonMessage = ineligibleTier.reasonMessage
        SelectProjectPromptContent(
          SmlIjBundle.message(
            "aiplugin.onboarding.tierBlocked.selectGcpProject.markdown",
            reasonMessage),
          null,
          null,
          onSelectProjectClick)
      }
      "RESTRICTED_AGE",
      "UNSUPPORTED_LOCATION" -> {
        val reasonMessage = ineligibleTier.reasonMessage
        // Age and location restrictions show only a message, with no action to take.
        AccessRestrictedContent(
          SmlIjBundle.message("aiplugin.onboarding.tierBlocked.message.markdown", reasonMessage))
      }
      "INELIGIBLE_ACCOUNT",
      "NON_USER_ACCOUNT",
      "UNKNOWN_LOCATION",
      "DASHER_USER" -> {
        val reasonMessage = ineligibleTier.reasonMessage
        // Account-type problems offer switching accounts as well as selecting a project.
        SwitchGcpAccountPromptContent(
          SmlIjBundle.message(
            "aiplugin.onboarding.tierBlocked.switchAccount.markdown", reasonMessage),
          SmlIjBundle.message("aiplugin.onboarding.gcpProject.switchAccount"),
          onSelectProjectClick,
          onSwitchAccountClick)
      }
      else -> {
        // With the flag on, this branch is reached when the list is empty or the code is not
        // listed above, and the reason then defaults to an empty string. With the flag off, the
        // standard-tier blurb is shown with sign-out instead of switching accounts.
        if (ineligibleTierReason) {
          val reasonMessage = ineligibleTier?.reasonMessage ?: ""
          SwitchGcpAccountPromptContent(
            SmlIjBundle.message(
              "aiplugin.onboarding.tierBlocked.switchAccount.markdown", reasonMessage),
            SmlIjBundle.message("aiplugin.onboarding.gcpProject.switchAccount"),
            onSelectProjectClick,
            onSwitchAccountClick)
        } else {
          SwitchGcpAccountPromptContent(
            SmlIjBundle.message(
              "aiplugin.onboarding.gcpProject.introBlurbStandardTier.markdown"),
            SmlIjBundle.message("aiplugin.onboarding.gcpProject.signOut"),
            onSelectProjectClick,
            onSignOutClick)
        }
      }
    }
  }
}

@Composable
private fun TierBasedProgressLoader() {
  // A message sits above an indeterminate bar, and the test tag lets UI tests find the bar.
  Markdown(SmlIjBundle.message("aiplugin.freetier.onboarding.gcpProject.loadCodeAssistSpinner.markdown"))

  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    Spacer(modifier = Modifier.height(16.dp))
    IndeterminateHorizontalProgressBar(
      modifier = Modifier.height(5.dp).fillMaxWidth().testTag("TierBasedProgressLoader"))
  }
}

@Composable
private fun TierBasedErrorUi(modelError : ModelError?, isLicenseError : Boolean, errorHandler: ErrorHandler) {
  Column(
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Top,
  ) {
    // Falls back to a generic onboarding error text when there is no model error or it has no
    // message.
    val message = modelError?.message  ?: SmlIjBundle.message("aiplugin.error.onboarding.text")

    // Keyed on all three inputs, so the banner's link builder is rebuilt whenever any of them
    // changes.
    val onLinkAction = remember(isLicenseError, modelError, errorHandler) {
      { scope: BannerLinkActionScope ->
        if (isLicenseError) {
          // License errors get only help links, with no retry.
          modelError?.helpLinks?.forEach { helpLink ->
            scope.action(helpLink.description) { BrowserUtil.browse(helpLink.url) }
          }
        } else {
          // Every other error gets a Retry link first. It records the retry and asks
          // UserTierService to refresh, and the resulting state comes back through tierState in
          // TierBasedComposePage.
          scope.action("Retry") {
            // track metric
            service<UsageTrackerService>().trackOnboardingCallRetry()

            // retry refreshing the user tier
            UserTierService.getInstance().refreshUserTiersInBackground()
          }
          val actions = modelError?.actions ?: emptyList()
          val applicableActions =
            errorHandler.convertKeysToActions(actions).takeIf { it.isNotEmpty() }
          applicableActions?.forEach { anAction ->
            scope.action(anAction.templatePresentation.text) {
              // The event is built at click time, so it uses whatever component has focus then.
              val actionEvent = getActionEvent(anAction)
              ActionUtil.performAction(anAction, actionEvent)
            }
          }
        }
      }
    }
    InlineErrorBanner(text = message, modifier = Modifier.fillMaxWidth(), onLinkAction = onLinkAction)
  }
}

private fun isLicenseEnforcementException(exception: Exception): Boolean {
  val healthChecker = service<HealthChecker>()
  // Delegates the decision to the HealthChecker service.
  return healthChecker.isLicenseEnforcementError(exception)
}

private fun getActionEvent(anAction: AnAction): AnActionEvent {
  // runBlocking blocks the calling thread, here the banner click handler, until the focused
  // component's data context resolves.
  val dataContext = runBlocking<DataContext> { DataManager.getInstance().dataContextFromFocusAsync.await() }
  // The event gets an empty place string, ActionUiKind.NONE and no input event before ActionUtil
  // runs the action with it.
  return AnActionEvent.createEvent(anAction, dataContext, null, "", ActionUiKind.NONE, null)
}
