package com.google.studiobot.controller

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Approval is needed while the user has not chosen how context is shared ([ContextSharingMode.Unknown]);
 * the trajectory window's approval screen stores the choice.
 */
class ContextSharingSettingProviderImpl : ContextSharingSettingProvider {
  override val requiresApproval: Flow<Boolean>
    get() = StudioBotAppSettings.getInstance().contextSharingMode.map { it == ContextSharingMode.Unknown }
}
