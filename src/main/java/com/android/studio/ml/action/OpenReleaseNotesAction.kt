package com.android.studio.ml.action

import com.android.studio.ml.ReleaseNotesUrlSource

/** Opens the release notes at [url]; [source] tells where the user opened them from. */
class OpenReleaseNotesAction(url: String, val source: ReleaseNotesUrlSource) : OpenDocumentationAction(url, "What's New")
