package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent

/** What identifies a review session and where it was started from. */
data class SessionMetadata(val sessionId: String, val entryPoint: ChangeReviewEvent.EntryPoint)
