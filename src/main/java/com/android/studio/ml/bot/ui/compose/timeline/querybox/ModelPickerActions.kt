package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.util.Disposer

/** The settings page where model providers and their models are set up. */
private const val MODEL_PROVIDERS_SETTINGS = "Model Providers"

/** Opens the model providers' settings, where the new models of provider [providerClass] can be enabled. */
suspend fun handleNewModelsAvailable(projectProvider: ProjectProvider?, providerClass: String?) {
  ShowSettingsUtil.getInstance().showSettingsDialog(projectProvider?.project, MODEL_PROVIDERS_SETTINGS)
}

/** Opens the model providers' settings (for provider [providerClass], the current model's). */
suspend fun handleManageModels(projectProvider: ProjectProvider?, providerClass: String?) {
  ShowSettingsUtil.getInstance().showSettingsDialog(projectProvider?.project, MODEL_PROVIDERS_SETTINGS)
}

/** Ends what the picker kept alive under [parent] while it was shown. */
fun releaseActiveModelProducer(parent: Disposable) {
  Disposer.dispose(parent)
}

/** Moves the keyboard focus into a popup that just opened. */
suspend fun requestFocusOnOpen(focusRequester: FocusRequester) {
  runCatching { focusRequester.requestFocus() }
}

/** Scrolls [scrollState] so the selected row (at [selectedElementCoordinates]) shows whole, [verticalSpacing] px from the edges. */
suspend fun scrollToSelectedItem(selectedElementCoordinates: LayoutCoordinates?, verticalSpacing: Int, scrollState: ScrollState) {
  val coordinates = selectedElementCoordinates?.takeIf { it.isAttached } ?: return
  val top = coordinates.positionInParent().y.toInt()
  val bottom = top + coordinates.size.height
  val viewport = scrollState.viewportSize
  when {
    top - verticalSpacing < scrollState.value -> scrollState.animateScrollTo((top - verticalSpacing).coerceAtLeast(0))
    viewport > 0 && bottom + verticalSpacing > scrollState.value + viewport -> scrollState.animateScrollTo(bottom + verticalSpacing - viewport)
  }
}

/** Signs the user in, for a provider that needs it (the user clicked its sign-in row). */
@Suppress("UNUSED_PARAMETER")
suspend fun signInRequired(scope: ModelPickerPopupController) {
  Authenticator.current().logIn()
}
