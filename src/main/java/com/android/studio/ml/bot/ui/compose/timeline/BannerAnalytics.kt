package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlMetadata

/** What a timeline banner reports when shown: its type and the chat's model and session. */
data class BannerAnalytics(val type: ChatBotEvent.TimelineBannerEvent.BannerType, val metadata: SmlMetadata)

/** Gives the analytics of a banner, from the composition it is shown in. */
interface BannerAnalyticsStrategy {
  @Composable fun getAnalytics(): BannerAnalytics?
}
