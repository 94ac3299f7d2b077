package com.android.studio.ml.bot

/** How an action in the chat tool window's header shows. */
enum class BotToolWindowHeaderActionState {
  Invisible,
  Disabled,
  Enabled,
}
