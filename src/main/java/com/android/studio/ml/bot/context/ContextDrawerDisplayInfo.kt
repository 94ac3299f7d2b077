package com.android.studio.ml.bot.context

import org.jetbrains.jewel.ui.icon.IconKey

/** How a context provider shows in the chat's context drawer. */
data class ContextDrawerDisplayInfo(
  val title: String,
  val subtitle: String?,
  val icon: IconKey?,
  val attachmentCount: Int,
  /** Whether the user can edit what the provider adds (a rules provider opens its editor). */
  val editable: Boolean,
  val description: String?,
  /** Whether the provider is switched on in a new drawer. */
  val enabledByDefault: Boolean = true,
)
