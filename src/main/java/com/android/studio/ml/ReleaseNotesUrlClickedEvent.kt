package com.android.studio.ml

/** The user opened the release notes from [source]. */
data class ReleaseNotesUrlClickedEvent(val source: ReleaseNotesUrlSource)
