package com.android.studio.ml.bot.ui.compose.timeline

import java.util.concurrent.CancellationException

/** Cancels a running answer because the user answered a tool call with feedback; no "stopped" notice is shown. */
class ToolCallFeedbackException(message: String = "The user gave feedback on a tool call") : CancellationException(message)
