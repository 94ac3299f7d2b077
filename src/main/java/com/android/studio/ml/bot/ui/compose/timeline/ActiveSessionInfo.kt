package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionInfo

/** The chat session a timeline shows, and whether it has messages yet. */
data class ActiveSessionInfo(val sessionInfo: SessionInfo, val responseMode: ResponseMode, val isEmpty: Boolean)
