/*
 * Turns the user's per-model quota and the fetched model config into display rows for a quota UI,
 * and picks the upgrade message to show. Two service flows are merged into one state flow. The
 * flow is rebuilt whenever either source changes. Each row pairs an allowed model with the quota
 * bucket whose model id matches its Vertex model id.
 */
package com.google.tools.intellij.aiplugin.quota

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.modelproviders.gemini.QuotaUiController
import com.android.studio.ml.modelproviders.gemini.QuotaUpgradeState
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsResponse
import com.google.api.services.cloudcode_pa.v1internal.model.RetrieveUserQuotaResponse
import com.google.studiobot.ui.QuotaBucketUiState
import com.google.tools.intellij.aiplugin.CcpaFetchConfigService
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class UserQuotaUiController(
  private val userInfoProvider: () -> GeminiUserInfoProvider = { GeminiUserInfoProvider.current() },
  service: () -> UserQuotaService = { UserQuotaService.getInstance() },
  fetchConfigService: () -> CcpaFetchConfigService = { CcpaFetchConfigService.getInstance() }
) : QuotaUiController {
  // Starts eagerly in the service scope, with a first value built from both sources' current
  // values, so readers get rows before either source emits.
  override val quotaBuckets: StateFlow<List<QuotaBucketUiState>> =
    combine(
      service().quotaStatus,
      fetchConfigService().configState) { quotaStatus, configState ->
        toUiState(quotaStatus, configState)
      }.stateIn(
        service().scope,
        SharingStarted.Eagerly,
        toUiState(service().quotaStatus.value, fetchConfigService().configState.value))

  // Returns the error message when isError is set, otherwise the warning message.
  override fun getUpgradeState(isError: Boolean, upgradeFlow: UserTierUpgradeEvent.UpgradeFlow): QuotaUpgradeState {
    val upgradeState = QuotaUpgradeState(
      if (isError) {
        SmlBundle.message("sml.studiobot.timeline.enterprise.tier.upgradePath.error.message")
      } else {
        SmlBundle.message("sml.studiobot.timeline.enterprise.tier.upgradePath.warning.message")
      })

    return upgradeState
  }

  private fun toUiState(
    quota: RetrieveUserQuotaResponse,
    config: ListModelConfigsResponse?
  ): List<QuotaBucketUiState> {
    // A null config, or one with no allowed models, gives an empty list.
    return config?.allowedModelConfigs.orEmpty().mapNotNull { model ->
      val bucket = quota.buckets?.firstOrNull { bucket -> bucket.modelId == model.vertexModelId }
      // Models with no matching bucket, or a bucket with no remaining fraction, are dropped.
      val remaining = bucket?.remainingFraction ?: return@mapNotNull null
      val consumed = 1.0f - remaining

      val resetTimeRemaining = getResetTimeText(bucket)
      val resetInText = if (resetTimeRemaining.isNotBlank()) "Resets in $resetTimeRemaining" else ""

      QuotaBucketUiState(
        id = bucket.modelId,
        modelDisplayName = model.displayName.orEmpty().ifBlank { bucket.modelId }.ifBlank { "Quota" },
        resetInText = resetInText,
        consumedFraction = consumed,
        consumedPercentText ="${(consumed * 100).toInt()}% used",
        remainingPercentText ="${(remaining * 100).toInt()}% remaining",
      )
    }
  }

  // Applies only when the current user info is enterprise.
  override fun canHandle(): Boolean =
    GeminiUserInfo.isEnterprise(userInfoProvider().userInfo.value)
}
