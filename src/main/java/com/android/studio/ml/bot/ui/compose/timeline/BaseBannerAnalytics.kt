/*
 * Builds the analytics record for a timeline banner, pairing the banner type with the current
 * model's details and the active conversation id.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.Model

open class BaseBannerAnalytics(
  val type: ChatBotEvent.TimelineBannerEvent.BannerType,
  private val activeSessionInfo: ActiveSessionInfo?,
  private val currentChatModel: Model?,
) : BannerAnalyticsStrategy {

  /**
   * Always returns a record. When there is no model or no session, the matching metadata fields
   * are null instead of the record being dropped.
   */
  @Composable
  override fun getAnalytics(): BannerAnalytics? = currentChatModel?.config().let { modelConfig ->
    BannerAnalytics(
      type,
      SmlMetadata(
        modelId = modelConfig?.id,
        modelDisplayName = modelConfig?.displayName,
        conversationId = activeSessionInfo?.sessionInfo?.id,
        modelProvider = modelConfig?.providerClass,
      ),
    )
  }
}
