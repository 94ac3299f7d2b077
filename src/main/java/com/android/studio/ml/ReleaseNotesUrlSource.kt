package com.android.studio.ml

/** Where the user opened the release notes from. */
enum class ReleaseNotesUrlSource {
  STATUS_BAR,
  SETTINGS,
}
