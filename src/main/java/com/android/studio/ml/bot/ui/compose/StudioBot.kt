package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.bot.StudioBotFlags

/** What the chat's composables read of the assistant: its feature flags. */
object StudioBot {
  val flags: StudioBotFlags
    get() = StudioBotFlags.getInstance()
}
