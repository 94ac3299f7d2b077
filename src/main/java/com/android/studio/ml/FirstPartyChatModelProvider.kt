package com.android.studio.ml

/** Marks a [ChatModelProvider] whose models are first party. */
interface FirstPartyChatModelProvider {
  val name: String
}
