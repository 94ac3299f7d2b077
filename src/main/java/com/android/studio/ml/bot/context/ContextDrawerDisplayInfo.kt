package com.android.studio.ml.bot.context

import org.jetbrains.jewel.ui.icon.IconKey

/** How a context provider shows in the chat's context drawer. */
data class ContextDrawerDisplayInfo(
  val title: String,
  val subtitle: String?,
  val icon: IconKey?,
  val attachmentCount: Int,
  val enabledByDefault: Boolean,
  val description: String?,
)
