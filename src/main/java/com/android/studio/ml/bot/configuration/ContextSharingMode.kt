package com.android.studio.ml.bot.configuration

/** Whether the assistant may send the project's code as context: always, asking per project, or never. */
enum class ContextSharingMode {
  AlwaysShare,
  AskPerProject,
  NeverShare,
  Unknown,
}
