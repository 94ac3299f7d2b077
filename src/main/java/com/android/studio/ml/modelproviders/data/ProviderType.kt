package com.android.studio.ml.modelproviders.data

import kotlinx.serialization.Serializable

/** The kinds of model providers the user can set up. */
@Serializable
enum class ProviderType {
  REMOTE,
  LOCAL,
  AI_STUDIO,
  GEMMA,
}
