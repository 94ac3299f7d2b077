package com.android.studio.ml

/** Where in the chat tool window a push-notification tooltip points. */
enum class Position {
  MODEL_PICKER,
}
