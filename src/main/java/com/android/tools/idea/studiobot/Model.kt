package com.android.tools.idea.studiobot

/** A model that the assistant can talk to. */
interface Model {
  fun config(): ModelConfig
}
