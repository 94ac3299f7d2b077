package com.android.studio.ml.bot.ui.compose.timeline

import java.util.concurrent.CancellationException

/** Cancels a running answer because the user sent the next (queued) query; no "stopped" notice is shown. */
class QueuedQuerySentException : CancellationException("A queued query was sent")
