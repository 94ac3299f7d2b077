/*
 * Privacy opt-out action that is visible only when an active model provider offers a privacy
 * opt-out submitter. Choosing it opens the product's documentation page in the browser.
 */
package com.android.studio.ml.action

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.CoroutineScope

/** Privacy opt-out; shown only when the active model provider takes opt-out requests. */
class ShowPrivacyOptOutAction(private val coroutineScope: CoroutineScope) : DumbAwareAction("Privacy Opt-Out...") {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // No active provider gives null here, which hides the action too.
    e.presentation.isEnabledAndVisible = ActiveModelProvider.getInstance().currentOrNull()?.getPrivacyOptOutSubmitter() != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    // With an empty documentation URL, nothing is opened.
    ProductBrandingProvider.getInstance().documentationUrl.takeIf { it.isNotEmpty() }?.let(BrowserUtil::browse)
  }
}
