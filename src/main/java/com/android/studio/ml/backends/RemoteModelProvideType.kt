package com.android.studio.ml.backends

/** The protocols a remote model provider can speak. */
enum class RemoteModelProvideType {
  OpenAI,
  Anthropic,
}
