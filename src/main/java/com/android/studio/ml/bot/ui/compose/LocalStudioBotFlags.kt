package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.staticCompositionLocalOf
import com.android.studio.ml.bot.StudioBotFlags

/** The assistant's flags, as the chat UI's composables read them. */
val LocalStudioBotFlags = staticCompositionLocalOf { StudioBotFlags.getInstance() }
