package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.history.SessionInfo

/** The chat a row of the recent-chats popup stands for. */
sealed interface ChatData {
  data object NewChat : ChatData

  data class Existing(val sessionInfo: SessionInfo) : ChatData
}
